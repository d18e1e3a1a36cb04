package com.garsadex.ssl.l3vpn.service;

import android.util.Pair;

import java.util.List;

/**
 * What a tunnel is opened with: the virtual address, MTU, session name, DNS servers, route
 * ranges (start, end) and the allowed and disallowed apps.
 */
public class TunConfig {

    public String virIp;
    public int mtu;
    public String description;
    public List<String> dnsServer;
    public List<Pair<String, String>> routes;
    public List<String> whiteList;
    public List<String> blackList;

    /**
     * The virtual address parses and the MTU is positive.
     */
    public boolean isValid() {
        return IPRcManager.ipToLong(virIp) >= 0 && mtu > 0;
    }

    @Override
    public String toString() {
        return "TunConfig{virIp=" + virIp + ", mtu=" + mtu + ", description=" + description
                + ", dnsServer=" + dnsServer + ", routes=" + routes + ", whiteList=" + whiteList
                + ", blackList=" + blackList + "}";
    }
}
