/*
 * One BillingClient is built per channel, with this object as its purchase listener. connect runs
 * each operation at once if the client is ready, or after setup succeeds. pay queries the product,
 * launches the flow and keeps the callback in payCallback until onPurchasesUpdated takes and
 * clears it. restorePurchases and querySkuDetails follow the same connect-then-query path. Every
 * purchased item goes to PurchaseManager.onBillingPurchase, with a flag telling a new purchase
 * from a restored one.
 */
package com.sylavik.games.sdk.channel;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.sylavik.games.sdk.UjoyGpSkuDetailsCallback;
import com.sylavik.games.sdk.bean.OrderInfo;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.pay.PurchaseManager;
import com.sylavik.games.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Google Play billing: connects on demand, reports purchases to PurchaseManager.
public class GooglePlayChannel implements PayChannel, PurchasesUpdatedListener {

    /**
     * Receives a billing response code and its debug message when a step fails.
     */
    interface Failure {
        void on(int code, String msg);
    }

    private final BillingClient client;
    /**
     * The pending pay callback; it is cleared before it is called, so one purchase update reaches
     * it at most once.
     */
    private PayCallback payCallback;

    public GooglePlayChannel() {
        // Pending purchases of one-time products are enabled, so an update may carry a purchase in
        // the pending state, which takePurchased skips.
        client = BillingClient.newBuilder(AppContext.getContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
    }

    private void connect(Runnable ready, Failure failure) {
        // A ready client skips setup, so repeated calls reuse one connection.
        if (client.isReady()) {
            ready.run();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // When setup fails, the step never runs, and the failure receives the setup's code
                // and message instead.
                if (result.getResponseCode() == BillingResponseCode.OK) ready.run();
                else failure.on(result.getResponseCode(), result.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProducts(List<String> ids, Failure failure, ProductDetailsResponseListener listener) {
        // Every id is queried as a one-time in-app product.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(ProductType.INAPP).build());
        }
        connect(() -> client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener), failure);
    }

    @Override
    public boolean supports(int type) {
        return type == PreferenceKeys.TYPE_GOOGLE_PLAY;
    }

    @Override
    public void release() {
        client.endConnection();
    }

    @Override
    public void pay(Activity activity, OrderInfo info, String orderId, PayCallback callback) {
        payCallback = callback;
        Failure failure = (code, msg) -> {
            payCallback = null;
            callback.onError(code, msg);
        };
        queryProducts(Collections.singletonList(info.getProductId()), failure, (result, list) -> {
            int code = result.getResponseCode();
            // An OK reply with no product means the store does not know the id. It is reported as
            // ITEM_UNAVAILABLE instead of reaching list.get(0).
            if (code == BillingResponseCode.OK && list.isEmpty()) code = BillingResponseCode.ITEM_UNAVAILABLE;
            if (code != BillingResponseCode.OK) {
                failure.on(code, result.getDebugMessage());
                return;
            }
            // A logged-in account is a precondition here, because the open id is read without a
            // null check.
            String openId = AccountManager.getInstance().getLoginResult().getOpenId();
            // The order id and open id go with the purchase in the billing flow's account id field
            // as orderId##openId, for example "A1##u9".
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(list.get(0)).build()))
                    .setObfuscatedAccountId(orderId + "##" + openId)
                    .build();
            BillingResult launch = client.launchBillingFlow(activity, params);
            // If the flow fails to launch, its result goes through onPurchasesUpdated with no
            // purchases, so the pending callback gets onCancel or onError and is then cleared.
            if (launch.getResponseCode() != BillingResponseCode.OK) onPurchasesUpdated(launch, null);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Taken and cleared first, so a second update for the same flow finds no callback.
        PayCallback callback = payCallback;
        payCallback = null;
        int code = result.getResponseCode();
        // An OK code alone is not enough: at least one purchase must be PURCHASED. An OK carrying
        // only pending purchases therefore reaches onError with "not paid".
        if (code == BillingResponseCode.OK && takePurchased(purchases, true)) {
            if (callback != null) callback.onSuccess();
        } else if (callback != null) {
            if (code == BillingResponseCode.USER_CANCELED) callback.onCancel();
            else callback.onError(code, code == BillingResponseCode.OK ? "not paid" : result.getDebugMessage());
        }
    }

    // Hands each purchased purchase to PurchaseManager; true when there was one.
    private boolean takePurchased(List<Purchase> purchases, boolean newOrder) {
        boolean taken = false;
        // A null list, as pay sends on a failed launch, is treated as empty.
        for (Purchase p : purchases == null ? Collections.<Purchase>emptyList() : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                PurchaseManager.getInstance().onBillingPurchase(p, newOrder);
                taken = true;
            }
        }
        return taken;
    }

    @Override
    public void restorePurchases(Activity activity) {
        connect(() -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(), (result, list) -> {
                    // Restored purchases go to PurchaseManager with newOrder false; a query with a
                    // non-OK code is dropped.
                    if (result.getResponseCode() == BillingResponseCode.OK) takePurchased(list, false);
                }), (code, msg) -> Logger.log("restore purchases failed: " + code + " " + msg));
    }

    @Override
    public void querySkuDetails(List<String> skus, UjoyGpSkuDetailsCallback callback) {
        queryProducts(skus, callback::onFail, (result, list) -> {
            if (result.getResponseCode() != BillingResponseCode.OK) {
                callback.onFail(result.getResponseCode(), result.getDebugMessage());
                return;
            }
            Map<String, String> prices = new HashMap<>();
            for (ProductDetails d : list) {
                // Products without one-time offer details are left out, so the map may hold fewer
                // ids than were asked for.
                if (d.getOneTimePurchaseOfferDetails() != null) {
                    prices.put(d.getProductId(), d.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
            }
            callback.onSuccess(prices);
        });
    }
}
