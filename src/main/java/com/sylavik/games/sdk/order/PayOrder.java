/*
 * Holds one purchase's ids, its store receipt data and a retry count, and converts it to and from
 * a flat JSON object so OrderStore can persist it. Equality and the hash use orderId only, so
 * OrderStore.save replaces an older copy that has the same id. toJson writes every field except
 * retryCount, so a reloaded order always starts again at 3 retries.
 */
package com.sylavik.games.sdk.order;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

// A purchase waiting for server verification; equal by orderId. Strings default to "" as after a reload.
public class PayOrder {
    private String orderId = "";
    private String openId = "";
    private String developerPayload = "";
    private int type;
    private String signature = "";
    private String purchaseData = "";
    /**
     * There is no setter, so only fromJson can give purchaseId a value other than its default.
     */
    private String purchaseId = "";
    private String transactionId = "";
    private boolean notify;
    /**
     * Public and mutable, but not written by toJson, so any change is lost when the order is saved
     * and reloaded.
     */
    public int retryCount = 3;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getOpenId() { return openId; }
    public void setOpenId(String openId) { this.openId = openId; }
    public String getDeveloperPayload() { return developerPayload; }
    public void setDeveloperPayload(String developerPayload) { this.developerPayload = developerPayload; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getPurchaseData() { return purchaseData; }
    public void setPurchaseData(String purchaseData) { this.purchaseData = purchaseData; }
    public String getPurchaseId() { return purchaseId; }
    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    public boolean isNotify() { return notify; }
    public void setNotify(boolean notify) { this.notify = notify; }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            // If a put throws, the catch ignores it and the fields already added are still
            // returned as text.
            o.put("orderId", orderId).put("openId", openId).put("developerPayload", developerPayload)
                    .put("type", type).put("signature", signature).put("purchaseData", purchaseData)
                    .put("purchaseId", purchaseId).put("transactionId", transactionId).put("notify", notify);
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    public static PayOrder fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        PayOrder p = new PayOrder();
        // optString, optInt and optBoolean tolerate missing keys, so an entry lacking a field
        // still loads: strings become empty, type becomes 0 and notify becomes false.
        p.orderId = o.optString("orderId");
        p.openId = o.optString("openId");
        p.developerPayload = o.optString("developerPayload");
        p.type = o.optInt("type");
        p.signature = o.optString("signature");
        p.purchaseData = o.optString("purchaseData");
        p.purchaseId = o.optString("purchaseId");
        p.transactionId = o.optString("transactionId");
        p.notify = o.optBoolean("notify");
        return p;
    }

    @Override
    public boolean equals(Object o) {
        // Orders that differ in every other field are still equal when their orderIds match.
        // Objects.equals also handles an id that was set to null.
        return o instanceof PayOrder && Objects.equals(orderId, ((PayOrder) o).orderId);
    }

    @Override
    public int hashCode() {
        // Hashes orderId alone, to match equals; a null id hashes to 0.
        return Objects.hashCode(orderId);
    }
}
