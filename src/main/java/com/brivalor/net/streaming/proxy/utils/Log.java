/*
 * Wraps android.util.Log behind one process-wide switch: each level method forwards tag and
 * message unchanged, and only while the switch is on.
 */
package com.brivalor.net.streaming.proxy.utils;

/**
 * The streaming proxy's own log switch. Messages go to android.util.Log while enabled.
 */
public final class Log {
    /**
     * Volatile so that a setEnabled call on one thread is seen at once by logging calls on any
     * other thread; it starts on, so messages pass until the switch is turned off.
     */
    private static volatile boolean sEnabled = true;

    private Log() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void d(String tag, String msg) {
        if (sEnabled)
            android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sEnabled)
            android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sEnabled)
            android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sEnabled)
            android.util.Log.e(tag, msg);
    }
}
