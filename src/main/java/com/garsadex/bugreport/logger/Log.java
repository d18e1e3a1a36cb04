/*
 * Static wrappers that pass info, debug and error messages with their tag straight to
 * android.util.Log, plus a helper that formats the current time for a log line.
 */
package com.garsadex.bugreport.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: writes through android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        android.util.Log.e(tag, msg, throwable);
    }

    /**
     * The current time as text, for a log line.
     */
    public static String getTimestamp() {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe, and
        // Locale.US keeps the digits ASCII on any device. The result starts with a space and wraps
        // the millisecond-precision time in square brackets.
        return " [" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + "]";
    }
}
