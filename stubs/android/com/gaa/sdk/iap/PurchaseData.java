// Stand-in for ONE store's purchase client, since no store can be reached here.
package com.gaa.sdk.iap;

public class PurchaseData {
    private final String orderId;
    private final String developerPayload;
    private final String purchaseToken;

    PurchaseData(String orderId, String developerPayload, String purchaseToken) {
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
