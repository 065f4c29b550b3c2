/*
 * Answers two device questions from a Context: whether a package is installed, by asking
 * PackageManager for its info, and whether the screen size class is large or bigger.
 */
package com.sylavik.games.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class AppUtil {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits, so both LARGE and XLARGE pass the >= test.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
