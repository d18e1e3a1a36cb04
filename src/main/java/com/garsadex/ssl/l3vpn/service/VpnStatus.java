/*
 * Int codes for VPN status sent to status listeners; DISCONNECTED is 0.
 */
package com.garsadex.ssl.l3vpn.service;

public enum VpnStatus {
    VPN_STATUS_DISCONNECTED(0);

    private final int value;

    VpnStatus(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
