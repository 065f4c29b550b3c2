/*
 * Drives the SDK's pay flows against the local test server and records every pay callback in got
 * as "code message orderId", which the assertions read by position. Helpers wrap the purchase
 * manager singleton, the pending-order store and a repeat login. gp() builds a Play purchase tied
 * to an SDK order and the current player. verifyDone() waits until an armed verify answer has been
 * used and no verify task is running. Each test logs in first with guestLogin or relogin.
 */
package com.sylavik.reso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gaa.sdk.iap.PurchaseClient;
import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.UJoySDK;
import com.sylavik.games.sdk.UjoyGpSkuDetailsCallback;
import com.sylavik.games.sdk.activity.UjoyProtocolActivity;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.bean.OrderInfo;
import com.sylavik.games.sdk.channel.GooglePlayChannel;
import com.sylavik.games.sdk.order.PayOrder;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.OrderStore;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.pay.PurchaseManager;
import com.sylavik.games.sdk.util.PrefUtils;
import com.sylavik.games.sdk.util.SignUtils;
import com.sylavik.games.sdk.view.PaymentModeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/** Payments: channels, pay mode choice, web payment, order verification and restore. */
public class PaymentTest extends SdkTest {
  /**
   * The order every test pays for; its fields reach the web pay URL as productId gem, gameOrderId
   * g7, gameServerId 3, gameRoleId role and extra ex.
   */
  static final OrderInfo I = new OrderInfo("gem", "g7", 3, "role", "ex");
  /**
   * JUnit makes a new test instance for each test method, so each test starts with an empty list.
   */
  final List<String> got = new ArrayList<>();

  @Before
  public void payCallback() {
    // Runs after SdkTest's @Before, which clears the SDK's pay callback, so this callback is in
    // place for every test. A null order id prints as "null", as in "1 you must login first.
    // null".
    UJoySDK.setPayCallback((c, m, o) -> got.add(c + " " + m + " " + o));
  }

  static PurchaseManager pm() {
    return PurchaseManager.getInstance();
  }

  /**
   * True when the order store holds a pending order with this id; the verify tests read it to see
   * whether an answer dropped the order or kept it.
   */
  static boolean stored(String id) {
    return OrderStore.getInstance().getPendingOrders().stream().anyMatch(o -> o.getOrderId().equals(id));
  }

  static String openId() {
    return AccountManager.getInstance().getLoginResult().getOpenId();
  }

  static void relogin(Activity a) {
    // The wait compares LoginResult objects by identity, so it needs the login to produce a new
    // object.
    LoginResult r = AccountManager.getInstance().getLoginResult();
    UJoySDK.accountLogin(a);
    waitUntil(() -> AccountManager.getInstance().getLoginResult() != r);
  }

  static void verifyDone() {
    // The server clears nextVerifyCode when a verify request reaches it, and an active count of 0
    // means the manager's executor runs no task; together they mean the armed answer was used and
    // its handling has ended.
    waitUntil(() -> server.nextVerifyCode == null && pm().executor.getActiveCount() == 0);
  }

  static Purchase gp(String id) throws Exception {
    return new Purchase("{\"purchaseState\":1,\"obfuscatedAccountId\":\"" + id + "##" + openId() + "\"}", "s+/=");
  }

  @Test
  public void payOnGooglePlayAndItsRules() {
    MainActivity a = startMain();
    pm().launchPurchase(a, I, 6);
    // Before any login the pay is refused at once with code 1 and no order id.
    assertEquals("1 you must login first. null", got.remove(0));
    a = guestLogin();
    UJoySDK.pay(a, I);
    View lv = pm().loadingView;
    // A second pay while the first is in flight must keep the loading view attached, and the full
    // list checked below shows it added no callback.
    UJoySDK.pay(a, I);
    assertNotNull(lv.getParent());
    waitUntil(() -> got.size() == 2);
    // The first callback is "21 4.99 " plus the order id, so substring(8) keeps only the id: "21
    // 4.99 UJ3" gives "UJ3". Here 4.99 is the server's default price.
    String id = got.get(0).substring(8);
    // With no Play billing service under Robolectric, the test expects the failure both as this
    // toast and as a code 1 callback.
    assertEquals("Error (3)", ShadowToast.getTextOfLatestToast());
    assertTrue(id.startsWith("UJ") && lv.getParent() == null && !pm().paying && !AppContext.isPaying());
    UJoySDK.pay(a, I);
    // A third pay straight after is turned down by the rate limit before any order is made, hence
    // the null id.
    assertEquals(Arrays.asList("21 4.99 " + id, "1 Error (3) " + id, "1 Too many payments, try again later null"), got);
    // Clearing the time of the last order lifts the limit for the next pay.
    pm().lastOrderTime = 0;
    UJoySDK.pay(a, I);
    pm().release();
    UJoySDK.pay(a, I);
    // Seven callbacks means 3 plus an order and a failure from each of the last two pays, so after
    // release() the SDK must still be able to pay.
    waitUntil(() -> got.size() == 7);
  }

  @Test
  public void payOnOneStoreThenRestore() throws Exception {
    MainActivity a = guestLogin();
    // On ONE store every purchase fails unless setTestPurchase armed one.
    AppContext.getInstance().channel = "OS";
    PurchaseClient.setTestPurchase("t1");
    // The server knows a ONE store purchase as "v7_" plus its token, so marking "v7_t1" paid lets
    // this purchase verify.
    server.paid.add("v7_t1");
    UJoySDK.pay(a, I);
    // Success needs the order and "20" callbacks, the server's record of the verify and an empty
    // order store.
    waitUntil(() -> got.size() == 2 && server.verified.contains("v7_t1") && OrderStore.getInstance().getPendingOrders().isEmpty());
    String id = got.get(0).substring(8);
    assertEquals("20  " + id, got.get(1));
    // The test also expects a "purchase" event whose params carry the order id.
    waitUntil(() -> server.events.stream().anyMatch(e -> e[0].equals("purchase") && e[1].contains(id)));
    // No purchase is armed now, so the client fails with its code 3.
    UJoySDK.pay(a, I);
    waitUntil(() -> got.size() == 4);
    assertTrue(got.get(3).startsWith("1 Error (3) UJ"));
    // An armed "order not found" answer keeps the order pending in the store.
    server.nextVerifyCode = 30016;
    pm().onBillingPurchase(gp(id), true);
    verifyDone();
    assertTrue(stored(id));
    // With another channel and a fresh manager, a login starts no restore and pendingOrders stays
    // null.
    AppContext.getInstance().channel = "ZY";
    PurchaseManager.instance = null;
    relogin(a);
    assertNull(pm().pendingOrders);
    AppContext.getInstance().channel = "OS";
    // Once the server has the order as paid, a login on ONE store restores it: it is verified and
    // removed from the store without any code 10 callback to the game.
    server.paid.add(id);
    relogin(a);
    waitUntil(() -> server.verified.contains(id) && OrderStore.getInstance().getPendingOrders().isEmpty());
    verifyDone();
    assertTrue(got.stream().noneMatch(s -> s.startsWith("10 ")));
    // A further login queues no executor task, as nothing is left to restore.
    long n = pm().executor.getTaskCount();
    relogin(a);
    assertEquals(n, pm().executor.getTaskCount());
  }

  /**
   * Returns the PaymentModeView among the content view's children, or null when none is shown.
   */
  static View mode(Activity a) {
    ViewGroup c = a.findViewById(android.R.id.content);
    for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i) instanceof PaymentModeView) return c.getChildAt(i);
    return null;
  }

  /**
   * Checks that a pay went to the web: no mode view is left, and the started activity's webUrl
   * starts with the pay hub host and the order's extra.
   */
  static void web(Activity a) {
    assertNull(mode(a));
    assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("webUrl").startsWith("https://payhub.ujoygames.com?extra=ex&"));
  }

  @Test
  public void payModeChoice() {
    // With the in-app switch on in the login answer, a pay shows the mode view first.
    server.inAppSwitchFlag = 1;
    MainActivity a = guestLogin();
    UJoySDK.pay(a, I);
    // Choosing in-app takes the Google Play path, which fails under Robolectric just as in the
    // first test.
    click(mode(a), R.id.ujoy_pay_inapp);
    waitUntil(() -> got.size() == 2);
    assertTrue(got.get(0).startsWith("21 4.99") && got.get(1).startsWith("1 Error (3)") && pm().channel instanceof GooglePlayChannel);
    // This pay shows the mode view again; ticking remember before choosing web makes the next pay
    // skip the view.
    UJoySDK.pay(a, I);
    ((CheckBox) mode(a).findViewById(R.id.ujoy_pay_remember)).setChecked(true);
    click(mode(a), R.id.ujoy_pay_web);
    web(a);
    UJoySDK.pay(a, I);
    web(a);
    // After the stored remember time is overwritten, the mode view comes back; the close click
    // below would throw on a null view otherwise.
    PrefUtils.putLong(a, PreferenceKeys.PAYMENTS_REMEMBER_TIME, 1);
    UJoySDK.pay(a, I);
    click(mode(a), R.id.ujoy_pay_close);
    assertNull(mode(a));
    // With the switch off, a ZY channel after relogin still shows the mode view; quick mode then
    // skips it.
    server.inAppSwitchFlag = 0;
    relogin(a);
    AppContext.getInstance().channel = "ZY";
    UJoySDK.pay(a, I);
    click(mode(a), R.id.ujoy_pay_web);
    web(a);
    server.inAppSwitchQuickMode = 1;
    relogin(a);
    UJoySDK.pay(a, I);
    web(a);
    // Web pays call the pay callback with nothing when they start, so only the in-app pay's two
    // callbacks are here.
    assertEquals(2, got.size());
  }

  @Test
  public void webPaymentAndItsResult() {
    MainActivity a = guestLogin();
    // Mode 1 opens the web pay page at once.
    UJoySDK.startPayment(a, I, 1);
    Intent in = shadowOf(a).getNextStartedActivity();
    String u = in.getStringExtra("webUrl");
    assertEquals(UjoyProtocolActivity.class.getName(), in.getComponent().getClassName());
    assertTrue(u.startsWith("https://payhub.ujoygames.com?extra=ex&"));
    Map<String, String> q = new HashMap<>();
    // Every value must be non-empty: split("=") drops an empty trailing part, and [1] would then
    // throw.
    for (String kv : u.substring(u.indexOf('?') + 1).split("&")) q.put(kv.split("=")[0], kv.split("=")[1]);
    // Both sign and extra are left out of the signed set, so extra can change without changing the
    // sign.
    String s = q.remove("sign");
    q.remove("extra");
    LoginResult r = AccountManager.getInstance().getLoginResult();
    assertEquals(Map.of("gameId", "1001", "channel", "GP", "openId", r.getOpenId(), "token", r.getToken(), "gameOrderId", "g7",
        "gameServerId", "3", "gameRoleId", "role", "productId", "gem"), q);
    // The sign must match what the server computes with the same key over the remaining eight
    // parameters.
    assertEquals(SignUtils.sign(q, "reso-local-sign-key"), s);
    // Each pass builds a new page from the same intent and presses back. On the hub page the game
    // gets "Cancel"; with the success page in history it gets "20 success"; with platform code 44
    // it gets "mobile_web_pay". All three come with an empty order id.
    for (String p : new String[]{"https://payhub.ujoygames.com", "https://web.paysite.example/r?type=SUCCESS_URL", "44"}) {
      UjoyProtocolActivity w = Robolectric.buildActivity(UjoyProtocolActivity.class, in).setup().get();
      if (p.startsWith("https://web")) shadowOf(w.webView).pushEntryToHistory(p);
      if (p.equals("44")) AppContext.getInstance().platformCode = p;
      click(w.getWindow().getDecorView(), R.id.ujoy_title_back);
      assertTrue(w.isFinishing());
    }
    assertEquals(Arrays.asList("1 Cancel ", "20 success ", "1 mobile_web_pay "), got);
    // The hub host follows the router, so a test router gives the payhub-test host; SdkTest resets
    // the router before the next test.
    PrefUtils.putString(a, PreferenceKeys.ROUTER, "https://api-test.ujoygames.com");
    UJoySDK.startPayment(a, I, 1);
    assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("webUrl").startsWith("https://payhub-test.ujoygames.com?"));
  }

  @Test
  public void verifyGooglePlayOrders() throws Exception {
    MainActivity a = guestLogin();
    UJoySDK.pay(a, I);
    waitUntil(() -> got.size() == 2);
    String id = got.get(0).substring(8);
    // Both ids are marked paid, so each one verifies once.
    server.paid.addAll(List.of(id, "r1"));
    // With false the game gets "10" and the order id, and the order leaves the store. The later
    // calls pass true and add no callback, as the size check of 3 below confirms.
    pm().onBillingPurchase(gp(id), false);
    waitUntil(() -> got.size() == 3 && !stored(id));
    assertEquals("10  " + id, got.get(2));
    // An armed 30007 answer is followed by a second verify at least a second later, and that
    // verify succeeds because r1 is paid.
    long t = System.currentTimeMillis();
    server.nextVerifyCode = 30007;
    pm().onBillingPurchase(gp("r1"), true);
    waitUntil(() -> server.verified.contains("r1"));
    assertTrue(System.currentTimeMillis() - t >= 1000);
    verifyDone();
    // The order is already verified, so 20006 leaves nothing stored, while each later code leaves
    // a pending order; the failure message names the code.
    int[] c = {20006, 10000, 10500, 20004, 20005, 30016};
    for (int i = 0; i < c.length; i++) {
      server.nextVerifyCode = c[i];
      pm().onBillingPurchase(gp(id), true);
      verifyDone();
      assertEquals("" + c[i], i > 0, stored(id));
    }
    // With retryCount at 1, a 30007 answer leaves the order stored and calls the game no more.
    PayOrder o = OrderStore.getInstance().getPendingOrders().get(0);
    o.retryCount = 1;
    server.nextVerifyCode = 30007;
    pm().enqueueOrder(o);
    verifyDone();
    assertTrue(stored(id));
    assertEquals(3, got.size());
    // An order with another player's openId sits ahead of this one; processNext() must empty the
    // queue before it returns.
    PayOrder other = new PayOrder();
    other.setOrderId("o1");
    other.setOpenId("another player");
    o.retryCount = 1;
    pm().pendingOrders.addAll(List.of(other, o));
    pm().processNext();
    assertTrue(pm().pendingOrders.isEmpty());
    verifyDone();
  }

  @Test
  public void aPendingPurchaseIsNotPaid() throws Exception {
    MainActivity a = guestLogin();
    // The device has the Play billing service, so the pay waits for its connection.
    ComponentName play = new ComponentName("com.android.vending", "billing");
    shadowOf(a.getPackageManager()).addServiceIfNotPresent(play);
    shadowOf(a.getPackageManager()).addIntentFilterForService(play,
        new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    UJoySDK.pay(a, I);
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Runs main-looper tasks one at a time, sleeping 10 ms when idle, for at most 500 rounds,
    // until the first callback arrives, so the update below comes after the order exists.
    for (int i = 0; got.isEmpty() && i < 500; i++) {
      if (main.isIdle()) Thread.sleep(10);
      else main.runOneTask();
    }
    ((GooglePlayChannel) pm().channel).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
        List.of(new Purchase("{\"purchaseState\":4}", "s")));
    waitUntil(() -> got.size() == 3);
    assertTrue(got.get(1).startsWith("1 not paid UJ") && got.stream().noneMatch(s -> s.startsWith("20 ")));
  }

  @Test
  public void querySkuDetailsOnlyOnGooglePlay() {
    startMain();
    List<String> r = new ArrayList<>();
    UjoyGpSkuDetailsCallback cb = new UjoyGpSkuDetailsCallback() {
      public void onSuccess(Map<String, String> p) {
        r.add("" + p);
      }

      public void onFail(int c, String m) {
        r.add(c + " " + m);
      }
    };
    // The expected list holds only the Play query's failure with code 3, so the ONE store query
    // must reach the callback with nothing.
    AppContext.getInstance().channel = "OS";
    UJoySDK.querySkuDetails(List.of("gem"), cb);
    AppContext.getInstance().channel = "GP";
    UJoySDK.querySkuDetails(List.of("gem"), cb);
    waitUntil(() -> !r.isEmpty());
    assertEquals(Arrays.asList("3 Billing service unavailable on device."), r);
  }
}
