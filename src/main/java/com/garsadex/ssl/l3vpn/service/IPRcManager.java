package com.garsadex.ssl.l3vpn.service;

/**
 * Converts dotted IPv4 addresses to and from unsigned 32-bit numbers.
 */
public final class IPRcManager {

    /** What an address that does not parse gives; RouteUtil checks for it. */
    private static final long INVALID_HOST = -100L;

    private IPRcManager() {
    }

    public static long ipToLong(String host) {
        if (host == null) {
            return INVALID_HOST;
        }
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return INVALID_HOST;
        }
        long ip = 0L;
        for (String part : parts) {
            int value;
            try {
                value = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return INVALID_HOST;
            }
            if (value < 0 || value > 255) {
                return INVALID_HOST;
            }
            ip = (ip << 8) | value;
        }
        return ip;
    }

    public static String makeIpStr(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
