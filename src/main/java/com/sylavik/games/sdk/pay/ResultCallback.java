/*
 * Handles the server's reply to an order request: on success it reports the new order to the game
 * and starts the channel pay with a CancelCallback, and on error it hands the failure to
 * PurchaseManager.handleResult.
 */
package com.sylavik.games.sdk.pay;

import android.app.Activity;

import com.sylavik.games.sdk.api.ApiCallback;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.bean.OrderInfo;

public class ResultCallback implements ApiCallback<String> {
    public final PurchaseManager manager;
    public final Activity activity;
    public final OrderInfo info;
    public final LoginResult loginResult;

    public ResultCallback(PurchaseManager manager, Activity activity, OrderInfo info, LoginResult loginResult) {
        this.manager = manager;
        this.activity = activity;
        this.info = info;
        this.loginResult = loginResult;
    }

    @Override
    public void onSuccess(String message) {
        // A reply of "A1##4.99" gives orderId "A1" and amount 4.99, reported as code 21 with
        // "4.99"; an amount of 0 sends an empty string.
        String[] values = message.split("##");
        final String orderId = values[0];
        double amount = Double.parseDouble(values[1]);
        if (AppContext.getPayCallback() != null) {
            AppContext.getPayCallback().payFinish(
                    21, amount > 0f ? values[1] : "",
                    orderId);
        }
        // The channel was set by ensureChannel in launchPurchase.
        PurchaseManager.getChannel(manager).pay(activity, info, orderId, new CancelCallback(this,orderId,amount));
    }

    @Override
    public void onError(Throwable error, int code) {
        // The null orderId means recordPayment starts no cool-down.
        PurchaseManager.notifyResult(manager,activity, code, error.getMessage(), null, loginResult.getOpenId());
    }
}
