/*
 * Chooses the store channel for a type constant. isSupported checks that the store's billing
 * library is present, and createChannel builds the matching PayChannel, or returns null for any
 * other type.
 */
package com.sylavik.games.sdk.channel;

import com.sylavik.games.sdk.pay.PreferenceKeys;

public class ChannelFactory {

    // A channel is supported when its store client library is on the class path.
    public static boolean isSupported(int type) {
        String cls = type == PreferenceKeys.TYPE_GOOGLE_PLAY ? "com.android.billingclient.api.BillingClient"
                : type == PreferenceKeys.TYPE_ONE_STORE ? "com.gaa.sdk.iap.PurchaseClient" : null;
        try {
            // Class.forName either returns a class or throws, so any error, including a missing
            // class, reads as unsupported.
            return cls != null && Class.forName(cls) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static PayChannel createChannel(int type) {
        if (type == PreferenceKeys.TYPE_GOOGLE_PLAY) return new GooglePlayChannel();
        if (type == PreferenceKeys.TYPE_ONE_STORE) return new OneStoreChannel();
        return null;
    }
}
