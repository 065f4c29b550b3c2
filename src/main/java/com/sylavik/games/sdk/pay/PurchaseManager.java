/*
 * A single PurchaseManager drives purchases. launchPurchase rejects overlapping or too-quick
 * attempts, prepares a pay channel, shows a loading overlay and requests an order, after which
 * ResultCallback and CancelCallback continue the flow through the static helpers. Purchases
 * reported by the billing libraries or restored at start-up become PayOrders that are saved to
 * OrderStore, queued and verified against the server on a small thread pool. A server code 30007
 * causes a delayed resend, and the stored order is removed on success or on any error that
 * handleServerError does not keep. The channel, overlay, paying flag and queue are plain fields
 * shared by all of these paths.
 */
package com.sylavik.games.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.billingclient.api.Purchase;
import com.gaa.sdk.iap.PurchaseData;
import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.UjoyGpSkuDetailsCallback;
import com.sylavik.games.sdk.api.ProductRequests;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.bean.OrderInfo;
import com.sylavik.games.sdk.channel.ChannelFactory;
import com.sylavik.games.sdk.channel.PayChannel;
import com.sylavik.games.sdk.config.ShareHelper;
import com.sylavik.games.sdk.http.HttpClient;
import com.sylavik.games.sdk.http.HttpResponse;
import com.sylavik.games.sdk.http.HttpTask;
import com.sylavik.games.sdk.order.PayOrder;
import com.sylavik.games.sdk.util.Logger;
import com.sylavik.games.sdk.util.PayUtils;
import com.sylavik.games.sdk.util.SignUtils;
import com.sylavik.games.sdk.util.UiThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PurchaseManager {

    /**
     * Current pay channel; ensureChannel replaces it when it does not support the requested type.
     */
    public PayChannel channel;
    public View loadingView;
    /**
     * Set at the start of launchPurchase; cleared by each early return there, by handleResult,
     * release and setPaying.
     */
    public boolean paying;
    public static PurchaseManager instance;
    /**
     * Created by the first enqueueOrder; the executor is only created after it, so processNext can
     * poll it once the executor exists.
     */
    public LinkedBlockingQueue<PayOrder> pendingOrders;
    public ThreadPoolExecutor executor;
    public final int maxConcurrent = 3;
    /**
     * Set by restoreOrders so stored orders are re-queued only once per manager.
     */
    public boolean ordersRestored;
    /**
     * Set only by recordPayment. 0 means no payment has been recorded, so the 3000 ms cool-down in
     * launchPurchase() does not apply.
     */
    public long lastOrderTime = 0;

    public PurchaseManager() {

    }

    /**
     * Clears the local paying flag and the loading overlay so the next launchPurchase() is not
     * blocked by a flow that was cut short.
     */
    public void release(){
        if(channel!=null){
            channel.release();
            channel = null;
        }
        removeLoadingView();
        paying = false;
    }

    public static PurchaseManager getInstance() {
        // Locking on the class keeps two threads from creating separate managers.
        synchronized (PurchaseManager.class) {
            if (instance == null) {
                instance = new PurchaseManager();
            }
            return instance;
        }
    }

    // Static helpers used by the pay callbacks
    public static void hideLoading(PurchaseManager manager) {
        manager.removeLoadingView();
    }

    public static PayChannel getChannel(PurchaseManager manager) {
        return manager.channel;
    }

    public static boolean setPaying(PurchaseManager manager, boolean paying) {
        manager.paying = paying;
        return paying;
    }

    public static void notifyResult(PurchaseManager manager, Activity activity, int code, String result,
                                    String orderId, String openId) {
        manager.handleResult(activity, code, result, orderId, openId);
    }

    public final void ensureExecutor() {
        // Tasks 1 and 2 start core threads, tasks 3 and 4 wait in the two-slot queue, task 5
        // starts the third thread, and a sixth while all are busy discards the oldest waiting
        // task. Idle threads, core ones included, end after 4 s.
        if (executor == null) {
            LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(2);
            executor = new ThreadPoolExecutor(2, maxConcurrent, 4, TimeUnit.SECONDS, queue);
            executor.allowCoreThreadTimeOut(true);
            executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        }
    }

    public final void ensureChannel(int channelType) {
        // A channel that supports the type is reused; otherwise it is released before a new one is
        // made for channelType.
        if (channel != null) {
            if (!channel.supports(channelType)) {
                channel.release();
                channel = null;
            }
        }
        if (channel == null) {
            channel = ChannelFactory.createChannel(channelType);
        }
    }

    /**
     * Ignores an empty orderId and results for an openId other than the logged-in one. Setting
     * lastOrderTime starts the 3 s cool-down checked in launchPurchase().
     */
    public final void recordPayment(String orderId, String openId) {
        if (TextUtils.isEmpty(orderId)) return;
        String openIdOrig = AccountManager.getInstance().getLoginResult().getOpenId();
        // Comparing on the logged-in openId means a null openId argument simply does not match.
        if (openIdOrig.equals(openId)) {
            lastOrderTime = System.currentTimeMillis();
            ProductRequests.consumeOrder(orderId);
        }
    }

    public void launchPurchase(final Activity activity, final OrderInfo info, int channelType) {
        if (paying) {
            return;
        }
        // The flag is raised before the remaining checks so a second call returns at once; every
        // later early return lowers it again.
        paying = true;
        long now = System.currentTimeMillis();
        // With lastOrderTime 10 000 and now 12 500 the gap is 2 500 ms, so the game gets code 1
        // with the error text; at 13 000 the purchase may proceed.
        if (lastOrderTime > 0 && (now - lastOrderTime) < 3000) {
            paying = false;
            final String errorMsg = AppContext.getContext().getString(R.string.ujoy_string_err_20014);
            AppContext.getPayCallback().payFinish(1, errorMsg, null);
            return;
        }

        // A null activity and an unsupported channel only log and return, without calling
        // payFinish.
        if (activity == null) {
            Logger.error("activity can't be null");
            paying = false;
            return;
        }

        final LoginResult loginResult = AccountManager.getInstance().getLoginResult();
        if (loginResult == null || !loginResult.isValid()) {
            Logger.log("you must login first.");
            paying = false;
            AppContext.getPayCallback().payFinish(1,
                    "you must login first.", null);
            return;
        }

        if (!ChannelFactory.isSupported(channelType)) {
            Logger.log(" the third pay sdk is not exist. ");
            paying = false;
            return;
        }

        // AppContext's paying state is raised only after every guard has passed; handleResult or
        // CancelCallback.onSuccess lowers it.
        AppContext.setPaying(true);
        ensureChannel(channelType);
        showLoading(activity);
        // ResultCallback carries the manager, activity, order info and login so the reply handler
        // can start the channel pay or report the error.
        ProductRequests.requestOrder(info, new ResultCallback(this, activity, info, loginResult));
    }

    /**
     * Does nothing for the "ZY" channel, and runs at most once per manager. Stored orders are
     * re-queued for verification. With an Activity, the channel also restores purchases: "OS" uses
     * TYPE_ONE_STORE and anything else uses TYPE_GOOGLE_PLAY.
     */
    public void restoreOrders(Context context) {
        if(AppContext.getInstance().channel.equalsIgnoreCase("ZY")){
            return;
        }
        if (ordersRestored) {
            return;
        }
        // Each re-queued order may start verifying at once, because enqueueOrder calls processNext
        // while fewer than three tasks are active.
        List<PayOrder> orders = OrderStore.getInstance().getPendingOrders();
        if (orders != null) {
            for (PayOrder order : orders) {
                enqueueOrder(order);
            }
        }
        // The flag is set before the channel step, so an unsupported channel still does not cause
        // a second run.
        ordersRestored = true;
        if(context instanceof Activity) {
            int channelType = AppContext.getInstance().channel.equalsIgnoreCase("OS")?PreferenceKeys.TYPE_ONE_STORE:PreferenceKeys.TYPE_GOOGLE_PLAY;
            if(!ChannelFactory.isSupported(channelType)){
                Logger.log(" the third pay sdk is not exist. ");
                return;
            }
            ensureChannel(channelType);
            channel.restorePurchases((Activity)context);
        }
    }

    public void enqueueOrder(PayOrder order) {
        if (order == null) return;
        if (pendingOrders == null) {
            pendingOrders = new LinkedBlockingQueue<>();
        }
        // Duplicates are judged by PayOrder's equals; a match is not queued again.
        if (pendingOrders.contains(order)) return;
        pendingOrders.offer(order);
        ensureExecutor();
        // Once three tasks are active, the order waits until a finishing task calls processNext.
        if (executor.getActiveCount() < maxConcurrent) {
            processNext();
        }
    }

    public final void processNext() {
        if (executor == null) return;
        // A polled order that is not submitted, because its orderId is empty, three tasks are
        // active or retryCount is not above 0, is not put back; it stays only in OrderStore.
        PayOrder next = pendingOrders.poll();
        if (next == null || next.getOrderId().isEmpty()) return;
        if (executor.getActiveCount() < maxConcurrent) {
            if (next.retryCount > 0) {
                submitOrder(next);
            }
        }
    }

    public final void submitOrder(final PayOrder order) {
        final LoginResult loginResult = AccountManager.getInstance().getLoginResult();
        // Only orders whose openId matches the logged-in user are sent; any other goes on to the
        // next queued order. TYPE_ONE_STORE orders go to the ONE store verify URL.
        if (loginResult != null && loginResult.getOpenId().equals(order.getOpenId())) {
            // The request runs on the executor and reads the order's retryCount, which a 30007
            // reply lowers.
            HttpTask task = new HttpTask(() -> {
                // non-zero when the server asked for the order to be sent again
                int resend = 0;
                try {
                    String url = ShareHelper.getGooglePlayVerifyUrl();
                    if(order.getType() == PreferenceKeys.TYPE_ONE_STORE){
                        url = ShareHelper.getOneStoreVerifyUrl();
                    }
                    HttpResponse resp = HttpClient.post(url, buildParams(order), null);
                    // A non-200 response leaves resend at 0, so the stored order is kept and the
                    // queue moves on.
                    if (resp.getCode() == 200) {
                        String result = resp.getBody();
                        Logger.log("requestFinish result:" + result + "  " + order.retryCount);
                        // optInt yields 0 when "code" is absent, so such a body is handled like
                        // success.
                        int status = new JSONObject(result).optInt("code");
                        if(status == 0) {
                            resend = 0;
                            OrderStore.getInstance().remove(order.getOrderId());
                            if (order.isNotify() && AppContext.getPayCallback() != null) {
                                UiThread.runOnUiThread(() -> AppContext.getPayCallback().payFinish(
                                        10, "", order.getOrderId()));
                            }
                        }else if(status==30007) {
                            // The wait uses the pool thread. With retryCount 3, the order drops to
                            // 2 and is sent again; at 1 it drops to 0 and the queue moves on.
                            Thread.sleep(PayUtils.getRetryDelay(order.retryCount));
                            resend = 1;
                            order.retryCount--;
                        }else{
                            resend = 0;
                            handleServerError(order.getOrderId(), status);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A resend goes through submitOrder and executor.execute, so it runs as a new
                    // task rather than on this stack.
                    if (order.retryCount > 0 && resend!=0) {
                        submitOrder(order);
                    } else {
                        processNext();
                    }
                }
            });
            executor.execute(task);
        } else {
            processNext();
        }
    }

    // Keeps the stored order for these error codes, drops it otherwise
    public final void handleServerError(String orderId, int code) {
        // For example, 10250 and 20004 keep the stored order, while 20006 removes it.
        if ((code >= 10000 && code <= 10500) ||
                code == 20004 || code == 20005 || code == 30016) {
            return;
        }
        OrderStore.getInstance().remove(orderId);
    }

    public final String buildParams(PayOrder order) {
        // The signature covers these fields as built so far, with the raw purchase signature.
        // transactionId and the URL-encoded signature are added after signing.
        HashMap<String, String> params = new HashMap<>();
        params.put("channel", AppContext.getInstance().channel);
        params.put("deviceId", AppContext.getInstance().deviceId);
        params.put("gameId", AppContext.getInstance().gameId);
        if (order.getType() == PreferenceKeys.TYPE_GOOGLE_PLAY) {
            params.put("inapp_data_signature", order.getSignature());
            params.put("inapp_purchase_data", order.getPurchaseData());
        }else{
            params.put("purchaseId", order.getPurchaseId());
        }
        params.put("openId", order.getOpenId());
        // The token comes from the current login, not from the order.
        params.put("token", AccountManager.getInstance().getLoginResult().getToken());
        params.put("orderId", order.getOrderId());
        String sign = SignUtils.sign(params, AppContext.getInstance().signKey);
        params.put("signature", sign);
        if(order.getType() == PreferenceKeys.TYPE_ONE_STORE){
            params.put("transactionId", order.getTransactionId());
        }
        if (order.getType() == PreferenceKeys.TYPE_GOOGLE_PLAY) {
            try {
                params.put("inapp_data_signature", URLEncoder.encode(order.getSignature(), "utf8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return PayUtils.buildQuery(params);
    }

    public void querySkus(List<String> skus, UjoyGpSkuDetailsCallback callback) {
        // This may release a channel of another type to make a TYPE_GOOGLE_PLAY one.
        ensureChannel(PreferenceKeys.TYPE_GOOGLE_PLAY);
        channel.querySkuDetails(skus, callback);
    }

    public void onBillingPurchase(Purchase purchase, boolean newOrder) {
        PayOrder order = new PayOrder();
        if(purchase.getAccountIdentifiers()!=null) {
            // An id of "A123##u9" gives payload "A123" and openId "u9"; without "##" the logged-in
            // openId is used. The payload also becomes the orderId.
            String developerPayload = purchase.getAccountIdentifiers().getObfuscatedAccountId();
            if(developerPayload.contains("##")){
                String [] values = developerPayload.split("##");
                order.setDeveloperPayload(values[0]);
                order.setOpenId(values[1]);
            }else{
                order.setDeveloperPayload(developerPayload);
                order.setOpenId(AccountManager.getInstance().getLoginResult().getOpenId());
            }
            order.setOrderId(order.getDeveloperPayload());
        }
        // Orders that are not new are marked to notify, so a verified one reports payFinish code
        // 10.
        if (!newOrder) {
            order.setNotify(true);
        }
        order.setType(PreferenceKeys.TYPE_GOOGLE_PLAY);
        order.setSignature(purchase.getSignature());
        order.setPurchaseData(purchase.getOriginalJson());
        // Saving before queuing lets restoreOrders re-queue the order until verification removes
        // it.
        OrderStore.getInstance().save(order);
        enqueueOrder(order);
    }

    public void onPurchaseData(PurchaseData purchaseData, boolean newOrder) {
        PayOrder order = new PayOrder();
        order.setType(PreferenceKeys.TYPE_ONE_STORE);
        String developerPayload = purchaseData.getDeveloperPayload();
        // The split works as in onBillingPurchase, but the orderId comes from purchaseData and the
        // purchase token is stored with the "v7_" prefix.
        if(developerPayload.contains("##")){
            String [] values = developerPayload.split("##");
            order.setDeveloperPayload(values[0]);
            order.setOpenId(values[1]);
        }else{
            order.setDeveloperPayload(developerPayload);
            order.setOpenId(AccountManager.getInstance().getLoginResult().getOpenId());
        }
        if (!newOrder) {
            order.setNotify(true);
        }
        order.setTransactionId("v7_"+purchaseData.getPurchaseToken());
        order.setOrderId(purchaseData.getOrderId());
        OrderStore.getInstance().save(order);
        enqueueOrder(order);
    }

    public final void showLoading(Activity activity) {
        // The view is inflated once and reused, then added over the activity's content on each
        // call.
        if (loadingView == null) {
            loadingView = View.inflate(activity, R.layout.ujoy_view_loading, null);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(loadingView, lp);
    }

    public final void removeLoadingView() {
        PayUtils.removeView(loadingView);
        // Clearing the field makes the next showLoading inflate a fresh view.
        loadingView = null;
    }

    public final void handleResult(Activity activity, int code, String result, String orderId, String openId) {
        // A positive code replaces the text with ErrorMessages' message; zero or negative keeps
        // the given text.
        if (code > 0) result = ErrorMessages.getMessage(code);
        removeLoadingView();
        PayUtils.showToast(activity.getApplicationContext(), result);
        if (AppContext.getPayCallback() != null)
            AppContext.getPayCallback().payFinish(1, result, orderId);
        // With a null or empty orderId, as ResultCallback.onError passes, no cool-down starts.
        recordPayment(orderId, openId);
        paying = false;
        AppContext.setPaying(false);
    }
}
