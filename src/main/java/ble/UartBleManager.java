/*
 * Manages a BLE link to one peripheral with a UART-style service. A timed scan records devices and
 * RSSI and connects to the device at targetAddress if it was seen. GATT callbacks publish
 * connection, discovery and data events as local broadcasts, enable TX notifications after
 * discovery, and push each received value into a ring of byte arrays. WriteThread drains that ring
 * through writeData, which writes to AppCore.instance.output and, in the default mode, repeats
 * until LinkState reports an acknowledgement, storing the outcome in writeAck. ReconnectThread
 * polls the disconnected and autoReconnect flags, and initialize must run first because it sets
 * the context and handler the other calls use.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.core.AppCore;

import link.state.LinkState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UartBleManager {

    /**
     * Standard Bluetooth SIG 16-bit assigned numbers in base-UUID form: Tx Power service and
     * level, the client characteristic configuration descriptor, firmware revision string and
     * device information service.
     */
    public static final UUID txPowerService = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID txPowerLevelCharacteristic = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareRevisionCharacteristic = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Only RX is written, by send, and only TX has notifications enabled and its value copied into
     * EXTRA_DATA.
     */
    public static final UUID uartService = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID uartRxCharacteristic = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID uartTxCharacteristic = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public BluetoothAdapter bluetoothAdapter = null;
    Boolean scanActive = false;
    public Boolean directMode = false;

    /**
     * Null means a result is pending. awaitResult returns at once if it is already non-null, so it
     * must be set to null before the write being waited for.
     */
    public static Boolean writeAck = null;
    /**
     * Set by writeData in direct mode when a packet contains byte 0x97; this class only sets it
     * and never clears it.
     */
    public Boolean foundMarker = false;

    /**
     * While empty, the scan callback never picks a target, so startScan only collects devices.
     */
    public String targetAddress = "";
    BluetoothDevice targetDevice = null;

    public Boolean disconnected = false;
    public Boolean autoReconnect = false;

    public Boolean paused = false;

    /**
     * Both must be assigned before startScan, because the scan callback reads and adds to them
     * without a null check.
     */
    public List<BluetoothDevice> scannedDevices;
    public Map<String, Integer> rssiByAddress;

    public int scanTimeout = 5000;

    /**
     * For each result, the latest RSSI overwrites any earlier one for that address. A device is
     * listed once per address, and the first device matching targetAddress is kept as the connect
     * target.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            int rssi = result.getRssi();

            boolean found = false;
            for (final BluetoothDevice bleDevice : scannedDevices) if (bleDevice.getAddress().equals(device.getAddress())) found = true;

            rssiByAddress.put(device.getAddress(), rssi);

            if (!found) scannedDevices.add(device);

            if ((targetAddress.length() != 0) && (targetDevice == null)) {
                if (targetAddress.equals(address)) targetDevice = device;
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }
    };

    /**
     * Scans for scanTimeout ms, then connects to the device at targetAddress if the scan saw it.
     */
    public void startScan() {

        final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

        // Cleared so that only a device seen during this scan can trigger the connect when the
        // timer fires.
        targetDevice = null;
        scanActive = true;
        scanner.startScan(scanCallback);

        // Uses the handler made in initialize, so calling startScan first throws. With the default
        // scanTimeout of 5000 the scan stops and connect runs after about five seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                scanner.stopScan(scanCallback);
                scanActive = false;

                if (targetDevice != null) connect(targetDevice);
            }
        }, scanTimeout);
    }

    /**
     * Context and handler are stored before the adapter check, so broadcasts still work without an
     * adapter, but then neither thread is started. new Handler() binds to the calling thread's
     * Looper, so this must run on a thread that has one.
     */
    public void initialize(Context mainContext) {

        context = mainContext;
        handler = new Handler();

        if (!hasAdapter()) return;

        enableAdapter();

        startReconnectThread();
        startWriteThread();
    }

    public Boolean hasAdapter() {

        // Also stores the adapter in the field that enableAdapter and startScan rely on.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;

        return true;
    }

    public void enableAdapter() {

            // enable() only requests the change and returns before the adapter is on.
            if (!bluetoothAdapter.isEnabled()) bluetoothAdapter.enable();
    }

    private BluetoothGatt bluetoothGatt;
    private int connectionState = STATE_DISCONNECTED;

    public Boolean busy = false;

    /**
     * Same values as BluetoothProfile.STATE_DISCONNECTED and STATE_CONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    /**
     * Listeners register for these actions with LocalBroadcastManager; only ACTION_DATA_AVAILABLE
     * carries EXTRA_DATA.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * Any earlier connection is closed first, so at most one BluetoothGatt is held. autoConnect is
     * false, so this is a direct connection attempt. Exceptions, such as from a null device, are
     * swallowed after the old connection has already been closed.
     */
    public void connect(BluetoothDevice device) {

        try
        {
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
            }

            targetDevice = device;

            // Turning this on lets ReconnectThread retry after any later drop until disconnect()
            // is called.
            if (!autoReconnect) autoReconnect = true;

            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        }
        catch (Exception e) {}
    }

    public void disconnect() {

        // Cleared before anything else so ReconnectThread stops retrying even when no connection
        // is open.
        if (autoReconnect) autoReconnect = false;

        if (bluetoothGatt == null) return;

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery runs on the stored bluetoothGatt field, not the gatt argument. It
            // is the source of the notifications enabled in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = STATE_CONNECTED;
                broadcast(ACTION_GATT_CONNECTED);

                bluetoothGatt.discoverServices();

                disconnected = false;

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                connectionState = STATE_DISCONNECTED;
                broadcast(ACTION_GATT_DISCONNECTED);

                // ReconnectThread polls this flag; it stays true until a later connect succeeds.
                disconnected = true;
            }
        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery leaves the link connected but with notifications off.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED);

                enableNotifications();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        // TX notifications arrive here; each one is broadcast and queued for WriteThread.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }

        // The remaining callbacks only defer to the base class, so writeAck never reflects GATT
        // write results, only LinkState.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }
    };

    public Context context;

    private ReconnectThread reconnectThread;

    private Handler handler;

    private void startReconnectThread() {

        // The null check keeps a repeated initialize from starting a second thread.
        if (reconnectThread == null)
        {
            reconnectThread  = new ReconnectThread ();
            reconnectThread .start();
        }
    }

    /**
     * Checks every 500 ms. On a drop it waits 1 s, checks autoReconnect again so a disconnect() in
     * that second cancels the retry, then closes, waits 1 s, connects and waits 3 s. Because
     * disconnected stays true until a connect succeeds, a failed attempt repeats about every 5 s.
     */
    private class ReconnectThread extends Thread {

        public boolean stopped;
        @Override
        public void run() {

            while (!stopped) {

                try {

                    if ((disconnected) && (autoReconnect)) {

                        Thread.sleep(1000);

                        if (autoReconnect) {

                            // disconnect() clears autoReconnect, but connect() sets it true again,
                            // so the loop keeps retrying.
                            disconnect();
                            Thread.sleep(1000);
                            connect(targetDevice);

                            Thread.sleep(3000);
                        }
                    }
                    else Thread.sleep(500);
                }
                catch (Exception e) {}
            }
        }
    }

    public int sentCount = 0;
    public int receivedCount = 0;

    /**
     * The broadcast stays inside the app process, and exceptions such as from a null context are
     * dropped.
     */
    private void broadcast(String action) {

        try {
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        catch (Exception e) {
        }
    }

    /**
     * A TX value is sent as EXTRA_DATA. Any other characteristic, such as one from a successful
     * read, gets the two-byte placeholder 0xFF 0xFF instead, although its real value is still
     * queued.
     */
    private void broadcastCharacteristic(String action, final BluetoothGattCharacteristic characteristic) {

        try
        {
            Intent intent = new Intent(action);

            if (uartTxCharacteristic.equals(characteristic.getUuid())) intent.putExtra(EXTRA_DATA, characteristic.getValue());
            else {

                intent.putExtra(EXTRA_DATA, new byte[ ]{-1, -1 });
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            byte[] buffer = characteristic.getValue();

            // Every value is queued, not only TX values, and WriteThread forwards it to the
            // output. Once the tail has wrapped, slots are reused. The tail moves only after the
            // slot is filled, so the reader never sees an empty slot.
            if (queueTail < packetQueue.size()) packetQueue.set(queueTail, buffer);
            else packetQueue.add(buffer);

            queueTail++;
            // With queueCapacity 204800, after the tail writes slot 204799 the next value goes to
            // slot 0.
            if (queueTail >= queueCapacity) queueTail = 0;

        }
        catch (Exception e)
        {
        }

    }

    /**
     * Notifications need two steps: enabling them locally with setCharacteristicNotification and
     * writing ENABLE_NOTIFICATION_VALUE to the peripheral's configuration descriptor. If the
     * descriptor is missing, the null descriptor throws and the error is swallowed.
     */
    public void enableNotifications() {

        try
        {
            BluetoothGattService uartService = bluetoothGatt.getService(UartBleManager.uartService);
            if (uartService == null) {
                broadcast(UartBleManager.DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }

            BluetoothGattCharacteristic txChar = uartService.getCharacteristic(UartBleManager.uartTxCharacteristic);
            if (txChar == null) {
                broadcast(UartBleManager.DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }

            bluetoothGatt.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor descriptor = txChar.getDescriptor(clientConfigDescriptor);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
        catch (Exception e) {
        }
    }

    /**
     * Ring indices: the GATT callback advances queueTail and WriteThread advances queueHead, so
     * equal indices mean empty. They are volatile so each thread sees the other's updates. The
     * list starts empty and grows by add until the tail first wraps.
     */
    int queueCapacity = 204800;
    public volatile int queueTail = 0;
    public volatile int queueHead = 0;
    ArrayList<byte[]> packetQueue = new ArrayList<>(queueCapacity);

    byte[] lastPacket = null;

    /**
     * Needs an open connection: with bluetoothGatt null the exception is swallowed and nothing is
     * sent.
     */
    public void send(byte[] buffer) {

        try {

            BluetoothGattService uartService = bluetoothGatt.getService(UartBleManager.uartService);
            if (uartService == null) {
                broadcast(UartBleManager.DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }

            BluetoothGattCharacteristic rxChar = uartService.getCharacteristic(UartBleManager.uartRxCharacteristic);
            if (rxChar == null) {
                broadcast(UartBleManager.DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }

            rxChar.setValue(buffer);
            bluetoothGatt.writeCharacteristic(rxChar);
        }

        catch (Exception e) {
        }
    }

    /**
     * Polls every 10 ms. After 150 empty polls, about 1.5 s, it sets writeAck to false itself and
     * returns it.
     */
    public Boolean awaitResult() {

        int count = 0;

        while (writeAck == null) {

            try
            {
                Thread.sleep(10);
            }
            catch (Exception e) {}

            count++;

            if (count == 150) { writeAck = false; break; };
        }

        return writeAck;
    }

    public byte[] initCommand = new byte[] { (byte)0xBB, (byte)0xD0, 0x04, (byte)0x97, 0x00, 0x02, 0x00, 0x6D, 0x0D, 0x0A };

    private int bufferLength = 10000;
    private byte[] buffer = new byte[bufferLength];
    private int bufferStart = 0;
    private int bufferCount = 0;

    private WriteThread writeThread;

    private void startWriteThread() {

        if (writeThread == null)
        {
            writeThread  = new WriteThread ();
            writeThread.start();
        }
    }

    /**
     * Every 30 ms it sends all queued packets in order. Since writeData may retry up to 10 times
     * 25 ms apart, one unacknowledged packet can hold the queue for about 250 ms.
     */
    private class WriteThread extends Thread {

        public boolean stopped;
        private int counter = 0;

        public Boolean ackReceived = null;

        @Override
        public void run() {

            while (!stopped) {

                try {

                    counter = 0;

                    Thread.sleep(30);

                    while (queueHead != queueTail) {

                        byte[] packet = packetQueue.get(queueHead);

                        writeData(packet);

                        queueHead++;
                        if (queueHead >= queueCapacity) queueHead = 0;
                    }
                }
                catch (Exception e) {

                    // The error is printed and the loop continues with the next cycle.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Masking with 0xFF gives 0 to 255, so negative bytes do not expand to sign-extended hex. For
     * {-1, 10}: 255 gives "ff", shown as "FF"; 10 gives "a", padded to "0a", shown as "0A"; the
     * result is "FF0A".
     */
    public static String toHexString(byte[] bytes) {

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {

            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) hex = '0' + hex;

            sb.append(hex.toUpperCase());
        }

        return sb.toString();
    }

    public void writeData(byte[] data) {

        try {

            // In direct mode a packet is written once and writeAck is left unchanged.
            if (directMode) { for (byte p : data) { if (p == (byte) 0x97) { foundMarker = true; break; } } AppCore.instance.output.write(data); return; }

            // This mode also writes once without touching writeAck.
            if (LinkState.mode == -4) { AppCore.instance.output.write(data); return; }

            // Resend up to 10 times until the link reports an acknowledgement
            for (int i = 0; i < 10; i++) {

                AppCore.instance.output.write(data);

                try
                {
                    Thread.sleep(25);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // LinkState.acknowledged is only read here, never reset, so if it is already true
                // the first write counts as acknowledged.
                if (LinkState.acknowledged) { writeAck = true; return; }
            }

            writeAck = false;
        }
        catch (Exception e) {

            // Any exception, including a null AppCore.instance or output, counts as a failed
            // write.
            writeAck = false;
        }
    }
}
