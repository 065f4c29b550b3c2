/*
 * Receives the outcome of a channel pay call that ResultCallback started and runs each outcome on
 * the UI thread, where it updates the shared PurchaseManager and AppContext state. The held
 * ResultCallback supplies the manager, activity, order info and login, and orderId and amount come
 * from the server's order reply.
 */
package com.sylavik.games.sdk.pay;

import com.sylavik.games.sdk.channel.PayCallback;
import com.sylavik.games.sdk.analytics.OrderReporter;
import com.sylavik.games.sdk.util.UiThread;

public class CancelCallback implements PayCallback {
    public final ResultCallback resultCallback;
    public final String orderId;
    public final double amount;

    public CancelCallback(ResultCallback resultCallback, String orderId, double amount) {
        this.resultCallback = resultCallback;
        this.orderId = orderId;
        this.amount = amount;
    }

    @Override
    public void onCancel() {
        // Only the loading overlay is removed here.
        UiThread.runOnUiThread(() -> PurchaseManager.hideLoading(resultCallback.manager));
    }

    @Override
    public void onError(int code, String errMsg) {
        // handleResult turns a positive code into its stored message, shows a toast, reports
        // payFinish code 1 and clears both paying flags.
        UiThread.runOnUiThread(() -> PurchaseManager.notifyResult(resultCallback.manager,
                resultCallback.activity, code, errMsg, orderId, resultCallback.loginResult.getOpenId()));
    }

    @Override
    public void onSuccess() {
        UiThread.runOnUiThread(() -> {
            // After the overlay goes, the order is reported with its amount and the game gets code
            // 20 with the order id. Clearing both paying flags last lets the next launchPurchase
            // pass its first guard.
            PurchaseManager.hideLoading(resultCallback.manager);
            OrderReporter.getInstance().report(resultCallback.info, orderId, amount);
            if (AppContext.getPayCallback() != null) {
                AppContext.getPayCallback().payFinish(20,"", orderId);
            }
            PurchaseManager.setPaying(resultCallback.manager,false);
            AppContext.setPaying(false);
        });
    }
}
