/*
 * Robolectric tests that drive EasyappSvpnService through the VpnServiceManager singleton. setUp
 * starts the service with UDP and RELOGIN and builds it from the exact intent the manager sent, so
 * the service can report its tunnel manager back through onServiceStart. Tunnels opened through
 * that manager are checked against the VpnConfig that ShadowVpnServiceBuilder captured at
 * establish. Status events reach a listener that records status and error code pairs. The
 * singleton lives for the whole process, so tearDown removes the listener and clears the tunnel
 * manager.
 */
package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.android.internal.net.VpnConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import vpn.stub.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class EasyappSvpnServiceTest {

    /**
     * The same instance is used by every test; state left in it carries over unless tearDown
     * clears it.
     */
    private final VpnServiceManager manager = VpnServiceManager.getInstance();
    private final List<int[]> events = new ArrayList<>();
    private final VpnServiceManager.VpnStatusListener listener =
            (status, errorCode) -> events.add(new int[] {status, errorCode});
    private Application app;
    private ServiceController<EasyappSvpnService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager.addVpnStatusListener(listener);
        // The intent the manager queued carries the two codes as extras; building the service from
        // it lets them reach onStartCommand.
        manager.startVpnService(app, LaunchMode.UDP, LoginState.RELOGIN);
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(EasyappSvpnService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        manager.removeVpnStatusListener(listener);
        // Clears the singleton's tunnel manager, since no real service stop reaches it between
        // tests.
        manager.onServiceStop();
    }

    private TunConfig config(String virIp) {
        TunConfig config = new TunConfig();
        config.virIp = virIp;
        config.mtu = 1400;
        config.description = "session";
        return config;
    }

    private static List<String> routes(VpnConfig config) {
        List<String> routes = new ArrayList<>();
        for (RouteInfo route : config.routes) {
            routes.add(route.getDestination().toString());
        }
        return routes;
    }

    @Test
    public void startHandsTunnelManagerModeAndState() {
        assertTrue(manager.getTunnelManager() instanceof EasyappSvpnService.TunnelManager);
        assertEquals(LaunchMode.UDP, manager.getLaunchMode());
        assertEquals(LoginState.RELOGIN, manager.getLoginState());
    }

    @Test
    public void restartWithNoIntentNotifiesNothing() {
        manager.onServiceStop();
        // A restart with a null intent must not report a start; the manager stays null after the
        // reset above.
        controller.get().onStartCommand(null, 0, 2);
        assertNull(manager.getTunnelManager());
    }

    @Test
    public void openTunnelSetsUpBuilder() {
        TunConfig config = config("10.8.0.2");
        config.dnsServer = Arrays.asList("0.0.0.0", "8.8.8.8");
        config.routes = Collections.singletonList(Pair.create("192.168.1.1", "192.168.1.6"));
        config.whiteList = Collections.singletonList(app.getPackageName());

        ParcelFileDescriptor tunnel = manager.getTunnelManager().openTunnel(config);

        assertNotNull(tunnel);
        VpnConfig built = ShadowVpnServiceBuilder.getEstablishedConfig();
        assertEquals(Collections.singletonList(new LinkAddress("10.8.0.2/32")), built.addresses);
        assertEquals(1400, built.mtu);
        assertEquals("session", built.session);
        assertEquals(Collections.singletonList("8.8.8.8"), built.dnsServers);
        assertEquals(Arrays.asList("8.8.8.8/32", "192.168.1.1/32", "192.168.1.2/31", "192.168.1.4/31",
                "192.168.1.6/32"), routes(built));
        assertEquals(Collections.singletonList(app.getPackageName()), built.allowedApplications);
    }

    @Test
    public void badEntriesAreSkipped() {
        TunConfig config = config("10.8.0.2");
        config.dnsServer = Arrays.asList("8.8.8.8", "2001:4860:4860::8888", "9.9.9.9");
        config.routes = Arrays.asList(Pair.create("10.2.0.9", "10.2.0.1"), Pair.create("10.1.0.0", "10.1.0.255"));
        // A package that is not installed is left out of the allowed apps instead of failing the
        // whole tunnel.
        config.whiteList = Arrays.asList("unknown.app", app.getPackageName());

        assertNotNull(manager.getTunnelManager().openTunnel(config));

        VpnConfig built = ShadowVpnServiceBuilder.getEstablishedConfig();
        assertEquals("9.9.9.9", built.dnsServers.get(2));
        assertEquals(Arrays.asList("8.8.8.8/32", "9.9.9.9/32", "10.1.0.0/24"), routes(built));
        assertEquals(Collections.singletonList(app.getPackageName()), built.allowedApplications);
    }

    @Test
    public void invalidConfigThrowsBeforeTouchingTunnel() {
        EasyappSvpnService.IManager tunnels = manager.getTunnelManager();
        ParcelFileDescriptor open = tunnels.openTunnel(config("10.8.0.2"));

        // A null config, a three-part address and an MTU of 0 each throw IllegalArgumentException.
        // The tunnel already open must stay valid, so validation happens before it is touched.
        assertThrows(IllegalArgumentException.class, () -> tunnels.openTunnel(null));
        assertThrows(IllegalArgumentException.class, () -> tunnels.openTunnel(config("10.8.0")));
        TunConfig noMtu = config("10.8.0.2");
        noMtu.mtu = 0;
        assertThrows(IllegalArgumentException.class, () -> tunnels.openTunnel(noMtu));

        assertTrue(open.getFileDescriptor().valid());
    }

    @Test
    public void failedEstablishReportsCode32() {
        // In this setup, establish fails for 127.0.0.1. openTunnel then returns null and sends
        // exactly one DISCONNECTED event with error code 32.
        assertNull(manager.getTunnelManager().openTunnel(config("127.0.0.1")));
        assertEquals(1, events.size());
        assertArrayEquals(new int[] {VpnStatus.VPN_STATUS_DISCONNECTED.intValue(), 32}, events.get(0));
    }

    @Test
    public void closeTunnelAndProtect() throws Exception {
        EasyappSvpnService.IManager tunnels = manager.getTunnelManager();
        ParcelFileDescriptor tunnel = tunnels.openTunnel(config("10.8.0.2"));

        tunnels.closeTunnel();
        // A second close on an already closed tunnel must not throw.
        tunnels.closeTunnel();

        assertFalse(tunnel.getFileDescriptor().valid());
        try (Socket socket = new Socket()) {
            // protect accepts both a socket and a raw descriptor number, and both calls report
            // success here.
            assertTrue(tunnels.protect(socket));
        }
        assertTrue(tunnels.protect(7));
    }

    @Test
    public void revokeClosesTunnelAndReportsDisconnected() {
        ParcelFileDescriptor tunnel = manager.getTunnelManager().openTunnel(config("10.8.0.2"));

        // A revoke reaches the manager's onServiceRevoke, which closes the tunnel and sends one
        // DISCONNECTED event.
        controller.get().onRevoke();

        assertFalse(tunnel.getFileDescriptor().valid());
        assertEquals(1, events.size());
        assertEquals(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(), events.get(0)[0]);
    }

    @Test
    public void stopDropsTunnelManager() {
        manager.stopVpnService(app);
        // stopVpnService must address the stop intent to the service class.
        assertSame(EasyappSvpnService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Destroying the service reports its stop, after which the singleton no longer hands out a
        // tunnel manager.
        controller.destroy();

        assertNull(manager.getTunnelManager());
    }
}
