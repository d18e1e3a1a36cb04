package com.garsadex.ssl.l3vpn.service;

/**
 * How the tunnel is carried, as the start intent's code gives it.
 */
public enum LaunchMode {
    UNKNOWN(-1),
    TCP(0),
    UDP(1);

    private final int value;

    LaunchMode(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /**
     * An unknown code, or -1 for a missing extra, gives UNKNOWN.
     */
    public static LaunchMode valueOf(int value) {
        for (LaunchMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
