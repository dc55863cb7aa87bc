/*
 * Static logging front; e forwards the tag and message unchanged to android.util.Log.e.
 */
package com.pelnelio.utils;

/**
 * Thin static front over android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
