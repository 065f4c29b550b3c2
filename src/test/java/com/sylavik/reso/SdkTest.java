/*
 * Base class for the SDK tests. Before each test it starts the local SDK server if needed, resets
 * the server's switches, points the SDK's router at it, gives Robolectric a device id and clears
 * the SDK's login, purchase and view state. The static helpers start MainActivity, find the login
 * view, click and log in as a guest. Each helper drains the main looper so that posted work has
 * run before the next check.
 */
package com.sylavik.reso;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.LoginHelper;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.pay.PurchaseManager;
import com.sylavik.games.sdk.util.PrefUtils;
import com.sylavik.games.sdk.view.LoginView;
import com.sylavik.stub.server.SdkServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Starts the backend stand-in once, points the SDK at it and clears the SDK's state. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
  /**
   * Created once and kept for later tests; paid, verified, events and accounts are never cleared,
   * so tests must not count on them being empty.
   */
  static SdkServer server;
  static int port;

  @Before
  public void pointAtServer() {
    if (server == null) {
      server = new SdkServer("1001", "reso-local-sign-key");
      // Port 0 lets the system choose a free port, and start() returns the one it bound.
      port = server.start(0);
    }
    server.conversation = 0;
    server.disabledChannels = "";
    server.inAppSwitchFlag = 0;
    server.inAppSwitchQuickMode = 0;
    PrefUtils.putString(RuntimeEnvironment.getApplication(), PreferenceKeys.ROUTER, "http://127.0.0.1:" + port);
    // A phone has an android_id (the SDK's device id); Robolectric's has none.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "reso-test-device");
    // Clears the SDK's singletons and callbacks so that no login, purchase manager or shown view
    // carries over from an earlier test.
    AccountManager.getInstance().logout();
    LoginHelper.onDestroy(null);
    PurchaseManager.instance = null;
    ClickGuard.reset();
    AppContext.setActivityShowing(false);
    AppContext.setLoginCallback(null);
    AppContext.setPayCallback(null);
    AppContext.setViewShownCallback(null);
    AppContext.setProcessing(false);
  }

  static void waitUntil(BooleanSupplier condition) {
    // At most 500 rounds of 20 ms, about ten seconds. Each round first runs the main looper's
    // pending tasks, so work posted to the main thread is seen by the check.
    for (int i = 0; i < 500; i++) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    fail("timed out");
  }

  /** MainActivity as the host starts it, after init has answered. */
  static MainActivity startMain() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Init ends either with the login view shown or with a login result.
    waitUntil(() -> loginView(activity) != null || AccountManager.getInstance().getLoginResult() != null);
    return activity;
  }

  static LoginView loginView(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof LoginView) return (LoginView) content.getChildAt(i);
    }
    return null;
  }

  static void click(View root, int id) {
    root.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Logs in as a guest through the login view and its guest hint. */
  static MainActivity guestLogin() {
    MainActivity activity = startMain();
    click(loginView(activity), R.id.ujoy_btn_guest);
    // Confirms the guest hint that the guest button opens.
    click(activity.getWindow().getDecorView(), R.id.ujoy_btn_right);
    waitUntil(() -> AccountManager.getInstance().getLoginResult() != null);
    return activity;
  }
}
