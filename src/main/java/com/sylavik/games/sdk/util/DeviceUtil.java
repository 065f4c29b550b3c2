/*
 * Reads the platform's ANDROID_ID and returns an empty string when the setting is null, so callers
 * never get null.
 */
package com.sylavik.games.sdk.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {
    public static String getDeviceKey(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
