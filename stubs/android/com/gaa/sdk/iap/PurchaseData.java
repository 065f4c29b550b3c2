// Stand-in for ONE store's purchase client, since no store can be reached here.
package com.gaa.sdk.iap;

public class PurchaseData {
    private final String orderId;
    private final String developerPayload;
    private final String purchaseToken;
    private final String productId;

    PurchaseData(String orderId, String developerPayload, String purchaseToken, String productId) {
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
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

    public String getProductId() {
        return productId;
    }
}
