/*
 * Keeps process-wide state for the SDK. initialize must run first, because getContext, and every
 * preference read through it elsewhere, depends on the context it stores. Game settings live in
 * the single instance's fields, while callbacks and UI flags are static. A deep link waits until
 * both the link and its callback exist, and the view-shown callback fires only when the combined
 * visibility of the activity and the login view changes.
 */
package com.sylavik.games.sdk.pay;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.reyun.tracking.oaid.OaidFetcher;
import com.sylavik.games.sdk.UJoyLoginCallback;
import com.sylavik.games.sdk.UJoyPayCallback;
import com.sylavik.games.sdk.UjoyDeeplinkCallback;
import com.sylavik.games.sdk.UjoyFcmTokenCallBack;
import com.sylavik.games.sdk.UjoyIsViewShownChangedCallback;
import com.sylavik.reso.BuildConfig;

/**
 * The SDK's configuration (one instance) and its shared state: the application context, the
 * game's callbacks and the flags the screens and payments set.
 */
public class AppContext {
    /**
     * Created eagerly, so getInstance never returns null, but its fields stay empty until
     * initialize runs.
     */
    private static final AppContext instance = new AppContext();
    public String appKey = "";
    public String deviceId = "";
    public String gameId = "";
    public String channel = "";
    public String signKey = "";
    public String faqUrl = "";
    public String version = "";
    public String platformCode = "";

    private static Context context;
    private static UJoyLoginCallback loginCallback;
    private static UJoyPayCallback payCallback;
    private static UjoyIsViewShownChangedCallback viewShownCallback;
    private static UjoyFcmTokenCallBack fcmCallback;
    private static UjoyDeeplinkCallback deepLinkCallback;
    private static String deepLink;
    private static String cachedDeviceId = "";
    /**
     * Set later by the OaidFetcher result, and only when it succeeds. It stays empty before that
     * or on failure.
     */
    private static String fallbackId = "";
    private static boolean paying;
    /**
     * Plain flags set by callers. DestroySuccessDialog clears processing, and
     * LoginHelper.canHandleBack refuses back while it is set.
     */
    private static boolean processing;
    private static boolean activityShowing;
    private static boolean loginViewShowing;
    /**
     * The last value reported to viewShownCallback, kept so that only changes are reported.
     */
    private static boolean viewShown;

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Reads the game's settings from the manifest's meta-data. False when the game id, channel or
     * sign key is missing.
     */
    public static boolean initialize(Application application) {
        // Stored first, so getContext works even if reading the meta-data fails.
        context = application.getApplicationContext();
        Bundle meta = null;
        try {
            meta = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure meta stays null and every setting reads as empty, so initialize returns
            // false.
            e.printStackTrace();
        }
        instance.gameId = meta(meta, "ujoy_game_id");
        instance.channel = meta(meta, "ujoy_channel");
        instance.signKey = meta(meta, "ujoy_sign_key");
        instance.faqUrl = meta(meta, "ujoy_faq_url");
        instance.platformCode = meta(meta, "ujoy_platform_code");
        instance.version = BuildConfig.VERSION_NAME;
        // The result may come after initialize has returned, so getFallbackId can still be empty
        // right after it.
        new OaidFetcher().start(context, 3000, (oaid, success) -> {
            if (success) fallbackId = oaid;
        });
        // faqUrl and platformCode may be empty without failing initialization.
        return !TextUtils.isEmpty(instance.gameId) && !TextUtils.isEmpty(instance.channel)
                && !TextUtils.isEmpty(instance.signKey);
    }

    private static String meta(Bundle meta, String key) {
        // String.valueOf turns any meta-data type into text, so a number in the manifest becomes
        // its decimal string. A missing key or a missing bundle gives an empty string.
        Object value = meta == null ? null : meta.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static Context getContext() {
        return context;
    }

    public static String getFallbackId() {
        return fallbackId;
    }

    public static String getCachedDeviceId() {
        return cachedDeviceId;
    }

    public static void setCachedDeviceId(String id) {
        cachedDeviceId = id;
    }

    public static UJoyLoginCallback getLoginCallback() {
        return loginCallback;
    }

    public static void setLoginCallback(UJoyLoginCallback callback) {
        loginCallback = callback;
    }

    public static UJoyPayCallback getPayCallback() {
        return payCallback;
    }

    public static void setPayCallback(UJoyPayCallback callback) {
        payCallback = callback;
    }

    public static UjoyFcmTokenCallBack getFcmCallback() {
        return fcmCallback;
    }

    public static void setFcmCallback(UjoyFcmTokenCallBack callback) {
        fcmCallback = callback;
    }

    public static void setViewShownCallback(UjoyIsViewShownChangedCallback callback) {
        viewShownCallback = callback;
    }

    /** The launch intent's data URI; it reaches the deep link callback whichever comes first. */
    public static void setDeepLink(Uri uri) {
        // A null URI clears any link not yet delivered.
        deepLink = uri == null ? null : uri.toString();
        deliverDeepLink();
    }

    public static void setDeepLinkCallback(UjoyDeeplinkCallback callback) {
        deepLinkCallback = callback;
        // Delivers a link that arrived before the callback was set.
        deliverDeepLink();
    }

    private static void deliverDeepLink() {
        if (deepLink != null && deepLinkCallback != null) {
            deepLinkCallback.onDeepLink(deepLink);
            // Cleared after delivery, so each link is reported once, even if the callback is set
            // again.
            deepLink = null;
        }
    }

    public static boolean isPaying() {
        return paying;
    }

    public static void setPaying(boolean value) {
        paying = value;
    }

    public static boolean isProcessing() {
        return processing;
    }

    public static void setProcessing(boolean value) {
        processing = value;
    }

    public static void setActivityShowing(boolean showing) {
        activityShowing = showing;
        updateViewShown();
    }

    public static void setLoginViewShowing(boolean showing) {
        loginViewShowing = showing;
        updateViewShown();
    }

    public static boolean isViewShown() {
        return viewShown;
    }

    private static void updateViewShown() {
        // Shown while either view shows. For example, closing the login view while the activity is
        // still showing leaves shown true and fires no callback.
        boolean shown = activityShowing || loginViewShowing;
        if (shown != viewShown) {
            viewShown = shown;
            if (viewShownCallback != null) viewShownCallback.onChanged(shown);
        }
    }
}
