/*
 * Keeps one shared instance that stays silent until init supplies an Application. Events are then
 * turned into JSON and passed to ProductRequests.event, which sends no session fields. A purchase
 * is reported as a purchase event carrying the order id, product id and amount.
 */
package com.sylavik.games.sdk.analytics;

import android.app.Application;

import com.sylavik.games.sdk.api.ProductRequests;
import com.sylavik.games.sdk.bean.OrderInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the game's events and finished purchases to the API host.
 */
public class OrderReporter {
    private static final OrderReporter instance = new OrderReporter();
    private Application application;

    public static OrderReporter getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }

    public void report(String event, Map<String, Object> params) {
        if (application == null) return;
        // A null params map is sent as an empty JSON object, "{}".
        ProductRequests.event(event, new JSONObject(params == null ? new HashMap<>() : params).toString());
    }

    public void report(OrderInfo info, String orderId, double amount) {
        // Passes through report(event, params), so a purchase is also dropped until init has run.
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("productId", info.getProductId());
        params.put("amount", amount);
        report("purchase", params);
    }
}
