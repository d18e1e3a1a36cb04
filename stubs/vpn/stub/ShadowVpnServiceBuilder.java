/*
 * Stand-in for the device's VPN subsystem, used only under Robolectric: a shadow of
 * VpnService.Builder, registered for every Robolectric run in robolectric.properties. Android parses
 * address strings with its own InetAddress.parseNumericAddress, checks allowed apps through the
 * package service and establishes the tunnel in the system's VPN service; none of these exist
 * under Robolectric. This shadow parses numeric addresses itself and hands them to the builder's
 * own InetAddress overloads, checks allowed apps through the package manager, and on establish()
 * keeps the builder's resulting settings readable and returns an open descriptor.
 */
package vpn.stub;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static VpnConfig establishedConfig;

    @RealObject
    private VpnService.Builder realBuilder;

    /**
     * The settings of the last tunnel established, or null.
     */
    public static VpnConfig getEstablishedConfig() {
        return establishedConfig;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parseNumericAddress(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        if (config.allowedApplications == null) {
            config.allowedApplications = new ArrayList<>();
        }
        config.allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        config.addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        config.routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        establishedConfig = config;
        try {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A numeric IPv4 or IPv6 address, never a host name to look up.
     */
    private static InetAddress parseNumericAddress(String address) {
        try {
            if (address.contains(":")) {
                return InetAddress.getByName(address);
            }
            String[] parts = address.split("\\.", -1);
            if (parts.length != 4) {
                throw new IllegalArgumentException("Not a numeric address: " + address);
            }
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > 255) {
                    throw new IllegalArgumentException("Not a numeric address: " + address);
                }
                bytes[i] = (byte) value;
            }
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
