/*
 * Writes messages to the platform log under one fixed tag, at error, info or debug level.
 */
package com.sylavik.games.sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "UJoySDK";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
