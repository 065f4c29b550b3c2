/*
 * Calls the SDK's public services from MainActivity and checks where each one ends: started
 * activities, toasts, log lines, server events, the push client and the web view. next() takes
 * intents off Robolectric's started-activity queue newest first, removing each one, so the order
 * of next() calls matters.
 */
package com.sylavik.reso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.UJoySDK;
import com.sylavik.games.sdk.activity.UjoyProtocolActivity;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.PurchaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.Supplier;

/** The SDK's services as the game calls them. */
public class ServicesTest extends SdkTest {
  static Intent next(Activity a) {
    return shadowOf(a).getNextStartedActivity();
  }

  static String url(Intent i) {
    return i.getStringExtra("webUrl");
  }

  /**
   * True when the server logged this event, with exactly these params unless ps is null.
   */
  static boolean sent(String ev, String ps) {
    return server.events.stream().anyMatch(e -> e[0].equals(ev) && (ps == null || e[1].equals(ps)));
  }

  @Test
  public void disabledSharesDoNothing() {
    // Init hands this list to the SDK, so both shares do nothing: no toast and no activity.
    server.disabledChannels = "facebook,ins";
    MainActivity a = startMain();
    UJoySDK.shareToFacebook(a, "t", null);
    UJoySDK.shareToIns(a, "x");
    assertNull(ShadowToast.getTextOfLatestToast());
    assertNull(next(a));
  }

  @Test
  public void shareHintsWithoutAppElseShares() {
    MainActivity a = startMain();
    UJoySDK.shareToFacebook(a, "t", null);
    // Robolectric has neither app installed, so each share shows its install hint.
    assertEquals(a.getString(R.string.ujoy_string_fb_install_hint), ShadowToast.getTextOfLatestToast());
    UJoySDK.shareToIns(a, "x");
    assertEquals(a.getString(R.string.ujoy_string_ins_install_hint), ShadowToast.getTextOfLatestToast());
    for (String p : List.of("com.facebook.katana", "com.instagram.android")) {
      PackageInfo pi = new PackageInfo();
      pi.packageName = p;
      shadowOf(a.getPackageManager()).installPackage(pi);
    }
    // The value stays null until the callback runs, and assertTrue then fails with a
    // NullPointerException on unboxing.
    Boolean[] ok = {null};
    UJoySDK.shareToFacebook(a, "Reso!", s -> ok[0] = s);
    // The Facebook share starts for a result; passing its request code back with RESULT_OK gives
    // true to the game's callback.
    var r = shadowOf(a).getNextStartedActivityForResult();
    assertEquals("com.facebook.katana Reso!", r.intent.getPackage() + " " + r.intent.getStringExtra(Intent.EXTRA_TEXT));
    UJoySDK.onActivityResult(a, r.requestCode, Activity.RESULT_OK, null);
    assertTrue(ok[0]);
    UJoySDK.shareToIns(a, new File(a.getFilesDir(), "s.png").getPath());
    // The Instagram share starts a chooser that wraps an intent for Instagram's share activity,
    // with the picture as a content Uri from the app's provider.
    Intent c = next(a), i = c.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", i.getComponent().getClassName());
    assertEquals("com.sylavik.reso.provider", ((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    waitUntil(() -> sent("share_show", null));
  }

  @Test
  public void storeReviewOnlyOnGp() {
    MainActivity a = startMain();
    AppContext.getInstance().channel = "OS";
    UJoySDK.storeReview(a);
    AppContext.getInstance().channel = "GP";
    UJoySDK.storeReview(a);
    // Exactly one matching log line shows that only the GP call got that far.
    Supplier<Long> n = () -> ShadowLog.getLogsForTag("UJoySDK").stream().filter(l -> l.msg.contains("PLAY_STORE_NOT")).count();
    waitUntil(() -> n.get() > 0);
    assertEquals(1L, (long) n.get());
  }

  @Test
  public void supportPagesFollowConversationSwitch() {
    HashMap<String, Object> p = new HashMap<>(Map.of("lv", 3));
    MainActivity a = startMain();
    // While the conversation switch is off, neither support page opens.
    UJoySDK.showConversation(a, p);
    UJoySDK.showFaqs(a, p);
    assertNull(next(a));
    server.conversation = 1;
    a = guestLogin();
    String id = AccountManager.getInstance().getLoginResult().getOpenId();
    UJoySDK.showConversation(a, p);
    UJoySDK.showFaqs(a, p);
    // After logout the FAQ opens the configured faqUrl instead of the support page.
    UJoySDK.logout();
    UJoySDK.showFaqs(a, p);
    assertEquals(AppContext.getInstance().faqUrl, url(next(a)));
    Intent i = next(a), c = next(a);
    assertEquals(UjoyProtocolActivity.class.getName(), c.getComponent().getClassName());
    // Both support pages sit under the router's /support/ path and carry the game's params, the
    // openId and the device id set in SdkTest.
    String h = "http://127.0.0.1:" + port + "/support/", f = url(i);
    assertTrue(url(c).startsWith(h + "chat?") && f.startsWith(h + "faq?"));
    for (String s : new String[]{"lv=3", "openId=" + id, "deviceId=reso-test-device"}) {
      assertTrue(url(c).contains(s) && f.contains(s));
    }
  }

  @Test
  public void eventsAndPushReachTheirEnds() {
    String[] t = {null};
    // The token reaches the callback later, hence the wait; the push client answers with one
    // random token per run.
    UJoySDK.setFcmTokenCallBack(s -> t[0] = s);
    MainActivity a = startMain();
    waitUntil(() -> FirebaseMessaging.getInstance().getToken().getResult().equals(t[0]));
    UJoySDK.subscribeToTopic(a, "news");
    assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
    UJoySDK.trackEvent("level_up", Map.of("lv", 3));
    // The event's params reach the server as JSON text.
    waitUntil(() -> sent("level_up", "{\"lv\":3}"));
  }

  @Test
  public void deepLinkReachesCallbackSetAfterOrBefore() {
    List<String> got = new ArrayList<>();
    // A link that arrives before any callback is set is kept and delivered once one is; the later
    // link goes straight through.
    UJoySDK.subscribeForDeepLink(null);
    launch("reso://open?x=1");
    UJoySDK.subscribeForDeepLink(got::add);
    launch("reso://open?x=2");
    assertEquals(List.of("reso://open?x=1", "reso://open?x=2"), got);
  }

  static void launch(String u) {
    // Each launch builds a new MainActivity with a VIEW intent and waits until the login view
    // shows that init has answered.
    Activity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(u))).setup().get();
    waitUntil(() -> loginView(a) != null);
  }

  @Test
  public void webViewShowsTitleMailsAndGoesBack() {
    MainActivity a = startMain();
    String u = "https://ujoy.example/help", d = "mailto:help.desk@ujoy.example.com";
    UJoySDK.openWebView(a, u);
    // The page activity is built from the intent that openWebView started.
    UjoyProtocolActivity p = Robolectric.buildActivity(UjoyProtocolActivity.class, next(a)).setup().get();
    var w = shadowOf(p.webView);
    assertEquals(u, w.getLastLoadedUrl());
    // Once a page has loaded, the test expects its URL as the title.
    w.getWebViewClient().onPageFinished(p.webView, u);
    assertEquals(u, ((TextView) p.findViewById(R.id.ujoy_title_tv)).getText().toString());
    for (String m : new String[] {d + "?subject=Hi&body=Yo", d}) {
      // The proxy answers every method with the mailto Uri, so only getUrl() returns a value of
      // the right type. The page must turn the link into an intent with the bare address as data
      // and the subject and body as extras, both null when there is no query.
      w.getWebViewClient().shouldOverrideUrlLoading(p.webView, (WebResourceRequest) Proxy.newProxyInstance(
          getClass().getClassLoader(), new Class[]{WebResourceRequest.class}, (o, x, y) -> Uri.parse(m)));
      Intent i = next(p);
      assertEquals(m.equals(d) ? d + " null null" : d + " Hi Yo", i.getDataString() + " "
          + i.getStringExtra(Intent.EXTRA_SUBJECT) + " " + i.getStringExtra(Intent.EXTRA_TEXT));
    }
    // Back goes back in the web view while it can, and finishes the activity only when it cannot.
    w.setCanGoBack(true);
    p.webView.loadUrl(u + "/2");
    p.onBackPressed();
    assertTrue(w.getGoBackInvocations() == 1 && !p.isFinishing());
    w.setCanGoBack(false);
    p.onBackPressed();
    assertTrue(p.isFinishing());
  }

  @Test
  public void onDestroyReleasesChannelAndLoginView() {
    MainActivity a = guestLogin();
    // switchAccount shows the login view again while the purchase channel still exists; onDestroy
    // must release both and clear the shown flag.
    UJoySDK.switchAccount(a);
    assertTrue(PurchaseManager.getInstance().channel != null && loginView(a) != null);
    UJoySDK.onDestroy(a);
    assertTrue(PurchaseManager.getInstance().channel == null && loginView(a) == null && !UJoySDK.isSdkViewShown());
  }
}
