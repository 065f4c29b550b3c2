/*
 * Stateless helpers for the payment and account views: random ids, the remembered-choice expiry
 * test, channel lists, toasts, view removal, retry delays, query strings, e-mail masking and
 * avatar lookup. Each method works only on its arguments and the given Context.
 */
package com.sylavik.games.sdk.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Map;

public class PayUtils {
    /** How long a remembered payment choice holds: seven days. */
    public static final long REMEMBER_PERIOD = 7L * 24 * 60 * 60 * 1000;

    /**
     * Each of the length characters is drawn uniformly from 36 lower-case letters and digits; a
     * length of zero or less gives an empty string.
     */
    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static boolean isExpired(long rememberTime, long now) {
        // Strictly greater: with the seven-day period of 604,800,000 ms, a choice stored exactly
        // that long ago still counts as live.
        return now - rememberTime > REMEMBER_PERIOD;
    }

    /**
     * disabledChannels is a comma list such as " a, B "; each name is trimmed and compared
     * ignoring case, so "b" matches; the list itself must not be null.
     */
    public static boolean isChannelDisabled(String disabledChannels, String channel) {
        for (String name : disabledChannels.split(",")) {
            if (name.trim().equalsIgnoreCase(channel)) return true;
        }
        return false;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int res) {
        showToast(context, context.getString(res));
    }

    public static void removeView(View view) {
        // Does nothing for a null view or one whose parent is not a ViewGroup, so a second call is
        // harmless.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** The wait before an order is sent again: one second more for each try already used. */
    public static long getRetryDelay(int retryCount) {
        // The delay counts down and then stays at its floor: retryCount 0 waits 4000 ms, 2 waits
        // 2000 ms, and 3 or more waits 1000 ms.
        return Math.max(1, 4 - retryCount) * 1000L;
    }

    /**
     * Joins entries in the map's own iteration order with no URL encoding; a null value becomes
     * empty, so {a=1, b=null} gives "a=1&b=".
     */
    public static String buildQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }

    public static String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at < 0) return email;
        return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }

    /** "R.drawable.ujoy_avatar_3" gives the id of drawable ujoy_avatar_3. */
    public static int getAvatarResource(Context context, String name) {
        // With no dot, lastIndexOf gives -1 and the whole name is used; getIdentifier returns 0
        // when no drawable has that name.
        return context.getResources().getIdentifier(name.substring(name.lastIndexOf('.') + 1),
                "drawable", context.getPackageName());
    }
}
