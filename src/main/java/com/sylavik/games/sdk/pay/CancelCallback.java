package com.sylavik.games.sdk.pay;

import android.app.Activity;

import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.bean.OrderInfo;
import com.sylavik.games.sdk.channel.PayCallback;
import com.sylavik.games.sdk.analytics.OrderReporter;
import com.sylavik.games.sdk.util.UiThread;

/**
 * Gets the channel's pay outcome. Each method moves the work to the UI thread before touching
 * views or the game callback.
 */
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
        final PurchaseManager manager = resultCallback.manager;
        UiThread.runOnUiThread(() -> PurchaseManager.hideLoading(manager));
    }

    @Override
    public void onError(int code, String errMsg) {
        final Activity activity = resultCallback.activity;
        final String id = orderId;
        final LoginResult result = resultCallback.loginResult;
        final PurchaseManager manager = resultCallback.manager;
        // Goes through handleResult, so recordPayment applies to this order and the 3 s cool-down
        // begins.
        UiThread.runOnUiThread(() -> PurchaseManager.notifyResult(manager,activity, code, errMsg, id, result.getOpenId()));
    }

    @Override
    public void onSuccess() {
        final OrderInfo info = resultCallback.info;
        UiThread.runOnUiThread(() -> {
            final PurchaseManager manager = resultCallback.manager;
            PurchaseManager.hideLoading(manager);
            OrderReporter.getInstance().report(info, orderId, amount);
            if (AppContext.getPayCallback() != null) {
                // Code 20 marks a finished channel payment. Both paying flags are cleared here
                // instead of in handleResult.
                AppContext.getPayCallback().payFinish(20,"", orderId);
            }
            PurchaseManager.setPaying(manager,false);
            AppContext.setPaying(false);
        });
    }
}
