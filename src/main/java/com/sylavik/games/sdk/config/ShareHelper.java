/*
 * Builds server URLs from one host. getApiHost reads the router preference on every call, so a
 * changed router applies to the next URL built, and the verify URLs append their fixed paths to
 * that host. It also keeps the disabled-channels text that LoginHelper.init copies from the
 * server's init reply.
 */
package com.sylavik.games.sdk.config;

import android.text.TextUtils;

import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.util.PrefUtils;

/**
 * Server addresses. An address stored under PreferenceKeys.ROUTER replaces the live host.
 */
public class ShareHelper {
    public static final String LIVE_HOST = "https://api.ujoygames.com";
    /**
     * Empty until setDisabledChannels runs; kept as raw text and not parsed here.
     */
    private static String disabledChannels = "";

    public static String getApiHost() {
        // Not cached, and TextUtils.isEmpty treats null like an empty value, so a missing router
        // falls back to LIVE_HOST.
        String router = PrefUtils.getString(AppContext.getContext(), PreferenceKeys.ROUTER);
        return TextUtils.isEmpty(router) ? LIVE_HOST : router;
    }

    /** Verify URL of Google Play (TYPE_GOOGLE_PLAY) orders. */
    public static String getGooglePlayVerifyUrl() {
        return getApiHost() + "/order/verify/gp";
    }

    /** Verify URL of ONE store (TYPE_ONE_STORE) orders. */
    public static String getOneStoreVerifyUrl() {
        return getApiHost() + "/order/verify/os";
    }

    public static String getDisabledChannels() {
        return disabledChannels;
    }

    public static void setDisabledChannels(String channels) {
        disabledChannels = channels;
    }
}
