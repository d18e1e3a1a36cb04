/*
 * Stand-in for the device's VPN subsystem, used only under Robolectric: a shadow of VpnService,
 * registered for every Robolectric run in robolectric.properties. On a device protect(int) asks the
 * system to route a socket's traffic outside the VPN; Robolectric has no such system and answers
 * false. This shadow takes any descriptor number that is not negative as protected; protect(Socket) stays
 * Robolectric's own.
 */
package vpn.stub;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(int socket) {
        return socket >= 0;
    }
}
