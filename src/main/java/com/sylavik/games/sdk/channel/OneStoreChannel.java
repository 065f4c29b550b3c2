/*
 * Wraps a PurchaseClient for ONE store. pay launches the purchase flow for the product with
 * orderId##openId attached, passes every purchase to PurchaseManager.onPurchaseData as a new
 * order, then reports success. restorePurchases replays the client's current purchases as not new.
 * The channel holds no connection, so release does nothing, and a price query never calls its
 * callback.
 */
package com.sylavik.games.sdk.channel;

import android.app.Activity;

import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;
import com.sylavik.games.sdk.UjoyGpSkuDetailsCallback;
import com.sylavik.games.sdk.bean.OrderInfo;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.pay.PurchaseManager;

import java.util.List;

// ONE store: purchases go to PurchaseManager.onPurchaseData.
public class OneStoreChannel implements PayChannel {
    private final PurchaseClient client = new PurchaseClient();

    @Override
    public boolean supports(int type) {
        return type == PreferenceKeys.TYPE_ONE_STORE;
    }

    @Override
    public void release() {
    }

    @Override
    public void pay(Activity activity, OrderInfo info, String orderId, PayCallback callback) {
        // The payload is built as on Google Play, for example "A1##u9", and needs a logged-in
        // account for the open id.
        String openId = AccountManager.getInstance().getLoginResult().getOpenId();
        client.launchPurchaseFlow(activity, info.getProductId(), orderId + "##" + openId,
                new PurchaseClient.PurchaseListener() {
                    @Override
                    public void onPurchaseSucceeded(List<PurchaseData> purchases) {
                        // Every purchase is passed on before onSuccess, so PurchaseManager already
                        // holds them when the caller hears of the success.
                        for (PurchaseData d : purchases) PurchaseManager.getInstance().onPurchaseData(d, true);
                        callback.onSuccess();
                    }

                    @Override
                    public void onPurchaseFailed(int code, String msg) {
                        callback.onError(code, msg);
                    }
                });
    }

    @Override
    public void restorePurchases(Activity activity) {
        // Reads the purchases in a single call on the calling thread and passes each one with
        // newOrder false.
        for (PurchaseData d : client.queryPurchases()) PurchaseManager.getInstance().onPurchaseData(d, false);
    }

    @Override
    public void querySkuDetails(List<String> skus, UjoyGpSkuDetailsCallback callback) {
        // not offered on this channel
    }
}
