/*
 * Keeps pending orders as one JSON array of order objects under a single preference key. Every
 * call reads the whole list, changes it and writes it back, and the methods are synchronized so
 * these read-change-write steps do not interleave on the one instance.
 */
package com.sylavik.games.sdk.pay;

import com.sylavik.games.sdk.order.PayOrder;
import com.sylavik.games.sdk.util.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// Orders not yet verified, kept as one JSON array in the SDK's preferences.
public class OrderStore {
    private static final String KEY = "key_pending_orders";
    private static OrderStore instance;

    public static synchronized OrderStore getInstance() {
        if (instance == null) instance = new OrderStore();
        return instance;
    }

    public synchronized void save(PayOrder order) {
        List<PayOrder> orders = getPendingOrders();
        // Removing first relies on PayOrder equality by orderId, so saving an existing id replaces
        // that order and moves it to the end.
        orders.remove(order);
        orders.add(order);
        write(orders);
    }

    public synchronized void remove(String orderId) {
        List<PayOrder> orders = getPendingOrders();
        // Writes only when something was removed.
        if (orders.removeIf(o -> o.getOrderId().equals(orderId))) write(orders);
    }

    public synchronized List<PayOrder> getPendingOrders() {
        List<PayOrder> orders = new ArrayList<>();
        String json = PrefUtils.getString(AppContext.getContext(), KEY);
        try {
            // A parse error is logged and loading stops there; orders read before it are still
            // returned.
            JSONArray arr = new JSONArray(json.isEmpty() ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) orders.add(PayOrder.fromJson(arr.getString(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orders;
    }

    private void write(List<PayOrder> orders) {
        JSONArray arr = new JSONArray();
        try {
            // Each order is stored as a nested object, and getPendingOrders reads it back through
            // its text form.
            for (PayOrder o : orders) arr.put(new JSONObject(o.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrefUtils.putString(AppContext.getContext(), KEY, arr.toString());
    }
}
