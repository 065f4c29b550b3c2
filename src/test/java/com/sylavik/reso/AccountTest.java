/*
 * Robolectric tests that drive MainActivity through the SDK's account screens by clicking views.
 * Each test then checks the login callback log, the view-shown callback, the toasts and
 * AccountManager's login result. Helpers build the user-center activity from the intent the SDK
 * starts, feed account-picker results and lay out lists so their rows can be clicked.
 * ClickGuard.reset comes before a click that closely follows another, which the guard would
 * otherwise drop.
 */
package com.sylavik.reso;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.UJoyLoginCallback;
import com.sylavik.games.sdk.UJoySDK;
import com.sylavik.games.sdk.account.UserManagerFragment;
import com.sylavik.games.sdk.activity.UserManagerActivity;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.view.LoginView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The game's account flows: logins, switch, logout, bind and the user center. */
public class AccountTest extends SdkTest {
  /**
   * Filled by listen with "in" plus the login type, "fail" plus the code, or "out".
   */
  List<String> log = new ArrayList<>();
  /**
   * Controller of the last user-center activity built by open, kept so a test can press back on it
   * or destroy it.
   */
  static ActivityController<UserManagerActivity> user;

  @Test
  public void guestHintSwitchAccountAndBack() {
    List<Boolean> s = new ArrayList<>();
    UJoySDK.setIsViewShownChangedCallback(s::add);
    listen();
    MainActivity a = startMain();
    View d = a.getWindow().getDecorView();
    UJoySDK.showUserCenter(a);
    UJoySDK.bindAccount(a);
    assertNull(shadowOf(a).getNextStartedActivity());
    assertEquals(1, UJoySDK.ujoyLoginType());
    click(loginView(a), R.id.ujoy_btn_guest);
    assertEquals(GONE, loginView(a).panel.getVisibility());
    click(d, R.id.ujoy_btn_left);
    // The dialog's left button goes back: the panel shows again and the dialog is gone.
    assertEquals(VISIBLE, loginView(a).panel.getVisibility());
    assertNull(d.findViewById(R.id.ujoy_btn_left));
    for (int i = 0; i < 3; i++) {
      click(loginView(a), R.id.ujoy_btn_guest);
      // The first two rounds show the plain guest prompt with a back button; the third shows the
      // logged-in-as-guest title with the back button hidden.
      assertEquals(i < 2 ? "Guest login" : "Logged in as guest", txt(d, R.id.ujoy_dialog_title_tv));
      assertEquals(i < 2 ? VISIBLE : GONE, d.findViewById(R.id.ujoy_btn_left).getVisibility());
      click(d, R.id.ujoy_btn_right);
      waitUntil(() -> loginView(a) == null);
      // Each round logs in as guest, then switches account, which logs out and brings the login
      // view back.
      UJoySDK.switchAccount(a);
    }
    assertNull(lr());
    // The SDK takes the first back press and closes the login view; it does not handle the second.
    assertTrue(UJoySDK.handleBackPressed(a));
    assertFalse(UJoySDK.handleBackPressed(a));
    assertNull(loginView(a));
    assertEquals("[in1, out, in1, out, in1, out]", log.toString());
    // The login view opens four times, at start and after each switch, and closes three times by
    // login and once by back.
    assertEquals("[true, false, true, false, true, false, true, false]", s.toString());
  }

  @Test
  public void platformLoginIsRemembered() {
    listen();
    MainActivity a = startMain();
    String type = "com.nhn.android.naverlogin";
    // The Naver button starts the system account picker, limited to the Naver account type.
    click(loginView(a), R.id.ujoy_btn_naver);
    IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
    assertArrayEquals(new String[] {type}, r.intent.getStringArrayExtra("allowableAccountTypes"));
    // -1 is RESULT_OK, and the picked account has auth token "t".
    UJoySDK.onActivityResult(a, r.requestCode, -1, pick(a, new Account("p@x.com", type), "t"));
    waitUntil(() -> log.size() == 1);
    assertEquals(5, UJoySDK.ujoyLoginType());
    shadowOf(a).clearNextStartedActivities();
    UJoySDK.bindAccount(a);
    assertNull(shadowOf(a).getNextStartedActivity());
    String id = lr().getOpenId();
    // A second activity logs in again without showing the login view and gets the same open id, so
    // the platform login was remembered.
    MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitUntil(() -> log.size() == 2);
    assertNull(loginView(b));
    assertEquals(id, lr().getOpenId());
    assertEquals("[in5, in5]", log.toString());
  }

  @Test
  public void guestBindsThenUserCenterLogoutAndDestroy() {
    listen();
    MainActivity a = guestLogin();
    UserManagerFragment f = (UserManagerFragment) open(a, "home");
    assertTrue(UJoySDK.isSdkViewShown());
    // VISIBLE is 0, INVISIBLE 4 and GONE 8, so the sum equals VISIBLE only when both views are
    // visible.
    assertEquals(VISIBLE, f.guestHintView.getVisibility() + f.bindView.getVisibility());
    assertEquals(GONE, f.managerList.getVisibility());
    assertEquals(R.drawable.ujoy_avatar_1, shadowOf(f.avatarView.getDrawable()).getCreatedFromResId());
    Account g = new Account("g@x.com", "com.google");
    // The first Google bind has no auth token and must fail with a toast; the second has a token,
    // and the bind activity finishes.
    for (String t : new String[] {null, "tg"}) {
      View v = open(a, "bind").getView();
      ClickGuard.reset();
      click(v, R.id.ujoy_btn_google);
      Activity u = (Activity) v.getContext();
      UJoySDK.onActivityResult(u, AccountManager.REQUEST_CHOOSE_ACCOUNT, -1, pick(u, g, t));
      if (t == null) toast("Bind failed: no auth token");
      else waitUntil(u::isFinishing);
    }
    assertEquals(2, lr().getUserType());
    assertEquals("Player: " + lr().getOpenId(), ((UserManagerFragment) open(a, "home")).nameView.getText().toString());
    List<Boolean> shown = new ArrayList<>();
    UJoySDK.setIsViewShownChangedCallback(shown::add);
    assertNotNull(ujoyBind(a));
    // The back key closes the user center; the shown callback, registered just before, hears only
    // false.
    user.get().onKeyUp(KeyEvent.KEYCODE_BACK, null);
    user.pause().stop().destroy();
    assertFalse(UJoySDK.isSdkViewShown());
    assertEquals(List.of(false), shown);
    LoginView lv = ujoyBind(a);
    assertTrue(lv.bind);
    click(lv, R.id.ujoy_login_btn);
    toast("Invalid input");
    lv.emailEdit.setText("guest@x.com");
    lv.pwdEdit.setText("pw1");
    ClickGuard.reset();
    click(lv, R.id.ujoy_login_btn);
    waitUntil(() -> ((Activity) lv.getContext()).isFinishing());
    assertEquals(1, UJoySDK.ujoyLoginType());
    // With an email now bound, the login type stays guest (1), the bind page yields no login view,
    // and a toast says the email is already bound.
    assertNull(ujoyBind(a));
    toast("An email is already bound to this account");

    UJoySDK.logout();
    assertNull(lr());
    UJoySDK.accountLogin(a);
    LoginView m = loginView(a);
    // An empty password is stopped before any request; "pw0" brings the wrong-credentials toast
    // and the fail20002 log entry; "pw1" logs in with type 3.
    for (String p : new String[] {"", "pw0", "pw1"}) {
      m.emailEdit.setText("guest@x.com");
      m.pwdEdit.setText(p);
      ClickGuard.reset();
      click(m, R.id.ujoy_login_btn);
      if (!p.equals("pw1")) toast(p.isEmpty() ? "Invalid input" : "Wrong email or password");
    }
    waitUntil(() -> loginView(a) == null);
    assertEquals(3, UJoySDK.ujoyLoginType());

    f = (UserManagerFragment) open(a, "home");
    // The name shows the email masked to its first two characters.
    assertEquals("Player: gu***@x.com", f.nameView.getText().toString());
    assertEquals(VISIBLE, f.managerList.getVisibility() + f.settingView.getVisibility());
    click(f.getView(), R.id.ujoy_user_icon);
    row((RecyclerView) f.avatarPopup.getContentView(), 2).performClick();
    ImageView av = f.avatarView;
    waitUntil(() -> shadowOf(av.getDrawable()).getCreatedFromResId() == R.drawable.ujoy_avatar_3);
    Activity u = f.getActivity();
    click(f.getView(), R.id.ujoy_nickname_rl);
    submit(u, "modify_nickname", "Neo", null);
    assertEquals("Player: Neo", txt(home(u).getView(), R.id.ujoy_name));
    // After the local nickname is cleared, the test expects Neo to come back once the user center
    // has been opened and destroyed.
    lr().setNickname("");
    open(a, "home");
    user.pause().stop().destroy();
    waitUntil(() -> "Neo".equals(lr().getNickname()));
    row(home(u).managerList, 0).performClick();
    submit(u, "modify_pwd", "pw1", "pw2");

    row(home(u).managerList, 1).performClick();
    View v = u.getFragmentManager().findFragmentByTag("destroy_account").getView();
    // "Delete" is rejected with the invalid-input toast, and "Delete account" is accepted.
    type(v, R.id.ujoy_et, "Delete");
    ClickGuard.reset();
    click(v, R.id.ujoy_btn_finish);
    toast("Invalid input");
    type(v, R.id.ujoy_et, "Delete account");
    ClickGuard.reset();
    click(v, R.id.ujoy_btn_finish);
    View d = u.getWindow().getDecorView();
    waitUntil(() -> d.findViewById(R.id.ujoy_notice_content) != null);
    assertEquals("Account deleted", txt(d, R.id.ujoy_notice_content));
    // The notice's back button leaves the activity open; its right button finishes it and clears
    // the login result.
    click(d, R.id.ujoy_title_back);
    assertFalse(u.isFinishing());
    click(d, R.id.ujoy_btn_right);
    assertTrue(u.isFinishing());
    assertNull(lr());
    assertEquals("[in1, out, fail20002, in3, out]", log.toString());
  }

  void listen() {
    UJoySDK.setLoginCallback(new UJoyLoginCallback() {
      public void onLoginSuccess(LoginResult r) {
        log.add("in" + r.getLoginType());
      }

      public void onLoginFail(int c, String m) {
        log.add("fail" + c);
      }

      public void onLogout() {
        log.add("out");
      }
    });
  }

  static LoginResult lr() {
    return AccountManager.getInstance().getLoginResult();
  }

  static String txt(View r, int id) {
    return ((TextView) r.findViewById(id)).getText().toString();
  }

  static void type(View r, int id, String s) {
    ((TextView) r.findViewById(id)).setText(s);
  }

  static void toast(String s) {
    // Waits until the latest toast has exactly this text; it passes at once if the previous toast
    // already had the same text.
    waitUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()));
  }

  static Intent pick(Activity a, Account p, String token) {
    // Adds the account to the shadow AccountManager and, when a token is given, sets it for the
    // "oauth2" token type; the returned intent has the account extras that a picker result
    // carries.
    shadowOf(android.accounts.AccountManager.get(a)).addAccount(p);
    if (token != null) android.accounts.AccountManager.get(a).setAuthToken(p, "oauth2", token);
    return new Intent().putExtra("authAccount", p.name).putExtra("accountType", p.type);
  }

  static Fragment open(Activity a, String tag) {
    if (tag.equals("home")) UJoySDK.showUserCenter(a);
    else UJoySDK.bindAccount(a);
    // Builds and starts the user-center activity from the intent the SDK just started, and keeps
    // its controller in user.
    user = Robolectric.buildActivity(UserManagerActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    return user.get().getFragmentManager().findFragmentByTag(tag);
  }

  static UserManagerFragment home(Activity u) {
    return (UserManagerFragment) u.getFragmentManager().findFragmentByTag("home");
  }

  static LoginView ujoyBind(Activity a) {
    Fragment f = open(a, "bind");
    // Clicks the bind page's own-account button and returns the login view found on that activity,
    // which a test may expect to be null.
    click(f.getView(), R.id.ujoy_btn_ujoy);
    return loginView(f.getActivity());
  }

  static void submit(Activity u, String tag, String a, String b) {
    View v = u.getFragmentManager().findFragmentByTag(tag).getView();
    type(v, R.id.ujoy_et, a);
    if (b != null) type(v, R.id.ujoy_et_new, b);
    ClickGuard.reset();
    click(v, R.id.ujoy_btn_finish);
    waitUntil(() -> home(u) != null);
  }

  static View row(RecyclerView r, int i) {
    // Measuring and laying out at 1000×2000 makes the RecyclerView create its rows; child i is
    // adapter position i because nothing is scrolled.
    r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    r.layout(0, 0, 1000, 2000);
    return r.getChildAt(i);
  }
}
