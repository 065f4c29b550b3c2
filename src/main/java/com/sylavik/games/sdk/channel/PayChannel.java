/*
 * One payment provider. supports tells whether it handles an order type, pay starts a purchase and
 * answers through PayCallback, restorePurchases and querySkuDetails work on the provider's store,
 * and release frees it.
 */
package com.sylavik.games.sdk.channel;

import android.app.Activity;

import com.sylavik.games.sdk.UjoyGpSkuDetailsCallback;
import com.sylavik.games.sdk.bean.OrderInfo;

import java.util.List;

public interface PayChannel {
    boolean supports(int type);

    void release();

    void pay(Activity activity, OrderInfo info, String orderId, PayCallback callback);

    void restorePurchases(Activity activity);

    void querySkuDetails(List<String> skus, UjoyGpSkuDetailsCallback callback);
}
