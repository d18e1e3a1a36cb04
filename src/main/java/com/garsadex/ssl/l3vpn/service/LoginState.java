package com.garsadex.ssl.l3vpn.service;

/**
 * Whether the service starts on a first login or a relogin, as the start intent's code gives it.
 */
public enum LoginState {
    UNKNOWN(-1),
    LOGIN(0),
    RELOGIN(1);

    private final int value;

    LoginState(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /**
     * An unknown code, or -1 for a missing extra, gives UNKNOWN.
     */
    public static LoginState valueOf(int value) {
        for (LoginState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
