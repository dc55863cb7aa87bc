/*
 * Static debug logger for the serial transport, writing under the SerialManager tag.
 */
package com.pelnelio.device.serial.transport;

import android.util.Log;

public final class SerialManager {
    private static final String TAG = "SerialManager";

    private SerialManager() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
