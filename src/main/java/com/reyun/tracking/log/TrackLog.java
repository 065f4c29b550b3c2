/*
 * Writes debug lines by passing the tag and message straight to Android's Log.d.
 */
package com.reyun.tracking.log;

import android.util.Log;

public class TrackLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
