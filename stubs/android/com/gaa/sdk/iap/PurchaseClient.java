// Stand-in for ONE store's purchase client, since no store can be reached here.
package com.gaa.sdk.iap;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// No store: a purchase fails with RESULT_BILLING_UNAVAILABLE unless a test armed one.
public class PurchaseClient {
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public interface PurchaseListener {
        void onPurchaseSucceeded(List<PurchaseData> purchases);

        void onPurchaseFailed(int code, String msg);
    }

    private static final List<PurchaseData> purchases = new ArrayList<>();
    private static String testToken;
    private static int count;

    // Test hook: the next purchase succeeds with this purchase token.
    public static synchronized void setTestPurchase(String purchaseToken) {
        testToken = purchaseToken;
    }

    /**
     * Answers the listener at once on the caller's thread and shows no purchase screen, unlike a
     * real ONE store purchase, which waits for the user.
     */
    public void launchPurchaseFlow(Activity activity, String productId, String developerPayload,
                                   PurchaseListener listener) {
        PurchaseData data = null;
        synchronized (PurchaseClient.class) {
            if (testToken != null) {
                data = new PurchaseData("ONESTORE-" + (++count), developerPayload, testToken);
                testToken = null;
                purchases.add(data);
            }
        }
        if (data == null) listener.onPurchaseFailed(RESULT_BILLING_UNAVAILABLE, "ONE store is not available: not paid");
        else listener.onPurchaseSucceeded(Collections.singletonList(data));
    }

    // Purchases made through this client (none is ever consumed here).
    public List<PurchaseData> queryPurchases() {
        synchronized (PurchaseClient.class) {
            return new ArrayList<>(purchases);
        }
    }
}
