/*
 * Robolectric tests for UartBleManager covering adapter setup, scanning, GATT connect and
 * discovery, automatic reconnect, and forwarding of received bytes to AppCore's output stream.
 * They also cover link-mode writes and waiting for an acknowledgement. The code under test reads
 * static state: AppCore.instance, LinkState and UartBleManager.writeAck. setUp resets all of it so
 * tests do not leak into each other. Broadcasts arrive through LocalBroadcastManager on the main
 * looper and are read only through actions(), which idles the looper first.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.core.AppCore;

import link.state.LinkState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UartBleManagerTest {

    private final UartBleManager ble = new UartBleManager();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Installed as AppCore.instance.output, so bytes the manager forwards or writes land here and
     * can be checked with toByteArray.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Records every local broadcast in arrival order; tests index into this list, so the order of
     * events matters.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // These statics are read by the manager, so each test starts with a fresh output, link
        // mode 0, no acknowledgement and no pending write result.
        AppCore.instance = new AppCore();
        AppCore.instance.output = output;
        LinkState.mode = 0;
        LinkState.acknowledged = false;
        UartBleManager.writeAck = null;
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(UartBleManager.ACTION_GATT_CONNECTED, UartBleManager.ACTION_GATT_DISCONNECTED,
                UartBleManager.ACTION_GATT_SERVICES_DISCOVERED, UartBleManager.ACTION_DATA_AVAILABLE,
                UartBleManager.DEVICE_DOES_NOT_SUPPORT_UART)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Disconnects before unregistering the receiver, so the manager's threads and GATT
        // connections do not outlive the test.
        ble.disconnect();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private List<String> actions() {
        // Local broadcasts are posted to the main looper; idling it delivers them before the
        // actions are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Polls every 10 ms until the condition holds or the time runs out. The final assertion makes
     * a timeout fail the test rather than pass silently.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts live threads whose class is nested in UartBleManager, so a test can see how many
     * worker threads initialize started.
     */
    private static int workerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == UartBleManager.class) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a UART service shaped as the manager expects. TX is notify-only and carries the
     * client config descriptor the manager writes to enable notifications. RX is writable.
     */
    private static BluetoothGattService uart() {
        BluetoothGattService service =
                new BluetoothGattService(UartBleManager.uartService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartBleManager.uartTxCharacteristic,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(UartBleManager.clientConfigDescriptor,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(UartBleManager.uartRxCharacteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** Connects to a device that offers the given service, as the stack reports it. */
    private BluetoothGatt connected(BluetoothGattService service) {
        ble.initialize(app);
        ble.connect(device);
        // connect is expected to have opened exactly one GATT on the device; index 0 is that
        // connection.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection change, so the discovery that follows the
        // connect finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private void scan() {
        ble.initialize(app);
        // The scan fields are set directly so the test controls the device list, the RSSI map and
        // which address counts as the target.
        ble.scannedDevices = new ArrayList<>();
        ble.rssiByAddress = new HashMap<>();
        ble.targetAddress = device.getAddress();
        ble.startScan();
    }

    @Test
    public void initializeEnablesAdapterAndStartsThreadsOnce() {
        shadowOf(adapter).setEnabled(false);
        int before = workerThreads();

        // Called twice to check that a second initialize starts no further threads: the count
        // rises by exactly 2, not 4.
        ble.initialize(app);
        ble.initialize(app);

        assertTrue(adapter.isEnabled());
        assertEquals(before + 2, workerThreads());
    }

    @Test
    public void initializeWithoutAdapterStops() {
        // With Bluetooth unsupported there is no default adapter. initialize is expected to leave
        // bluetoothAdapter null and start no threads.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        int before = workerThreads();

        ble.initialize(app);

        assertNull(ble.bluetoothAdapter);
        assertEquals(before, workerThreads());
    }

    @Test
    public void scanListsDevicesAndConnectsToTarget() {
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        ble.scanTimeout = 1000;
        scan();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();

        // The target is reported twice, at -70 and then -60. It should be listed once, and its
        // RSSI should be the later value, -60.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -70, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -50, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));

        assertEquals(Arrays.asList(device, other), ble.scannedDevices);
        assertEquals(-60, (int) ble.rssiByAddress.get(device.getAddress()));
        // No connection is made while the scan runs; connecting waits until the timeout.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());

        // Advancing the looper by the 1000 ms scanTimeout ends the scan. The callback is then
        // unregistered and only the target gets a GATT, even though the other device had the
        // stronger signal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
    }

    @Test
    public void scanWithoutTargetSeenConnectsNothing() {
        scan();

        // Runs out the default timeout without any scan result: the scan stops and nothing
        // connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ble.scanTimeout));

        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void connectDiscoversReconnectsAndDisconnects() throws Exception {
        BluetoothGattService service = uart();
        connected(service);

        assertEquals(Arrays.asList(UartBleManager.ACTION_GATT_CONNECTED, UartBleManager.ACTION_GATT_SERVICES_DISCOVERED),
                actions());
        // The manager enables notifications by writing ENABLE_NOTIFICATION_VALUE into TX's client
        // config descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, service
                .getCharacteristic(UartBleManager.uartTxCharacteristic)
                .getDescriptor(UartBleManager.clientConfigDescriptor).getValue());

        // After a disconnect, the broadcast comes third and a reconnect opens a second GATT. The
        // reconnect happens off the test thread, so the test polls for it for up to 5 s.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(UartBleManager.ACTION_GATT_DISCONNECTED, actions().get(2));
        await(() -> shadowOf(device).getBluetoothGatts().size() == 2, 5000);

        // An explicit disconnect turns autoReconnect off and closes the newest GATT, the one at
        // index 1.
        ble.disconnect();
        assertFalse(ble.autoReconnect);
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
    }

    @Test
    public void deviceWithoutUart() {
        connected(new BluetoothGattService(UartBleManager.deviceInfoService, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        // With only a device-info service, discovery ends with DEVICE_DOES_NOT_SUPPORT_UART as the
        // third broadcast, after connected and services-discovered.
        assertEquals(UartBleManager.DEVICE_DOES_NOT_SUPPORT_UART, actions().get(2));

        // Sending without a UART service repeats the not-supported broadcast instead of writing.
        ble.send(new byte[] {1});

        assertEquals(UartBleManager.DEVICE_DOES_NOT_SUPPORT_UART, actions().get(3));
    }

    @Test
    public void receivedDataIsBroadcastAndForwarded() throws Exception {
        BluetoothGatt gatt = connected(uart());
        ble.directMode = true;
        // directMode makes received bytes go to the output stream, and a queue of 3 lets the later
        // writes show the queue wrapping.
        ble.queueCapacity = 3;
        BluetoothGattService service = gatt.getService(UartBleManager.uartService);
        BluetoothGattCharacteristic tx = service.getCharacteristic(UartBleManager.uartTxCharacteristic);
        BluetoothGattCharacteristic rx = service.getCharacteristic(UartBleManager.uartRxCharacteristic);
        tx.setValue(new byte[] {1, (byte) 0x97});
        rx.setValue(new byte[] {5});

        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        // A change on RX, which is not the TX characteristic, is broadcast with {-1, -1} as its
        // data, but its value 5 still reaches the output after TX's two bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);

        assertEquals(Arrays.asList(UartBleManager.ACTION_DATA_AVAILABLE, UartBleManager.ACTION_DATA_AVAILABLE),
                actions().subList(2, 4));
        assertArrayEquals(new byte[] {1, (byte) 0x97}, broadcasts.get(2).getByteArrayExtra(UartBleManager.EXTRA_DATA));
        // Another characteristic is marked {-1, -1}, but its value is forwarded too.
        assertArrayEquals(new byte[] {-1, -1}, broadcasts.get(3).getByteArrayExtra(UartBleManager.EXTRA_DATA));
        // Forwarding runs on a worker thread, so the test waits up to 2 s for all 3 bytes.
        await(() -> output.size() == 3, 2000);
        assertArrayEquals(new byte[] {1, (byte) 0x97, 5}, output.toByteArray());
        assertTrue(ble.foundMarker);

        // Past the capacity, the queue wraps and reuses its slots.
        tx.setValue(new byte[] {7});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        tx.setValue(new byte[] {8});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        await(() -> output.size() == 5, 2000);
        assertArrayEquals(new byte[] {1, (byte) 0x97, 5, 7, 8}, output.toByteArray());
    }

    @Test
    public void writeDataByLinkMode() {
        // Mode -4 writes the payload as-is and leaves writeAck untouched, so it stays null.
        LinkState.mode = -4;
        ble.writeData(new byte[] {1});
        assertArrayEquals(new byte[] {1}, output.toByteArray());
        assertNull(UartBleManager.writeAck);

        LinkState.mode = 0;
        // In mode 0 with the link acknowledged, the payload is written as-is and writeAck becomes
        // true.
        LinkState.acknowledged = true;
        output.reset();
        ble.writeData(new byte[] {2});
        assertArrayEquals(new byte[] {2}, output.toByteArray());
        assertTrue(UartBleManager.writeAck);

        LinkState.acknowledged = false;
        output.reset();
        ble.writeData(new byte[] {3});
        // In mode 0 without acknowledgement, the single payload byte turns into 10 bytes of output
        // and writeAck becomes false.
        assertEquals(10, output.size());
        assertFalse(UartBleManager.writeAck);
    }

    @Test
    public void sendWritesRxCharacteristic() {
        BluetoothGatt gatt = connected(uart());

        // send writes the bytes unchanged to the RX characteristic of the connected GATT.
        ble.send(new byte[] {9, 8});

        assertArrayEquals(new byte[] {9, 8}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void awaitResultGetsAck() {
        // Sets writeAck from another thread after 100 ms; awaitResult must see that change and
        // return true.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            UartBleManager.writeAck = true;
        }).start();

        assertTrue(ble.awaitResult());
    }

    @Test
    public void awaitResultTimesOut() {
        long start = System.currentTimeMillis();

        assertFalse(ble.awaitResult());
        // With no acknowledgement, awaitResult gives up after at least 1400 ms and returns false.
        assertTrue(System.currentTimeMillis() - start >= 1400);
    }

    @Test
    public void toHexString() {
        // Each byte becomes two uppercase hex digits with zero padding, so 0x0A, 0xFF, 0 becomes
        // 0AFF00.
        assertEquals("0AFF00", UartBleManager.toHexString(new byte[] {0x0A, (byte) 0xFF, 0}));
    }
}
