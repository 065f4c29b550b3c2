/*
 * Inflated login panel whose click handler sends each button to an AccountManager login and whose
 * LoginCallback methods show or hide the loading view and close the panel. The guest button swaps
 * a GuestHintFragment into the container and hides the panel; the fragment then calls onConfirm to
 * log in as guest, or onBack to remove itself and show the panel again. setActionType must run
 * after inflation because it looks up views, and a close callback must be set before a close or a
 * success arrives.
 */
package com.sylavik.games.sdk.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.SdkCore.listener.GuestHintListener;
import com.sylavik.games.sdk.account.GuestHintFragment;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.callback.LoginCallback;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.ErrorMessages;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.util.PayUtils;

/**
 * Login screen (guest, email, Facebook/Google/Naver), or in bind mode the email form that binds
 * an email to the current account.
 */
public class LoginView extends FrameLayout
    implements View.OnClickListener, LoginCallback, GuestHintListener {
  public interface CloseCallback {
    void onClose();
  }

  public CloseCallback closeCallback;
  /**
   * True only when setActionType got INTENT_ACTION_BIND; it selects bindEmail over emailLogin and
   * wraps failure toasts in the bind-failure text.
   */
  public boolean bind;
  public View panel;
  public View loadingView;
  public EditText emailEdit;
  public EditText pwdEdit;
  public GuestHintFragment guestFragment;

  public LoginView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    panel = findViewById(R.id.ujoy_login_panel);
    loadingView = findViewById(R.id.ujoy_login_loading);
    emailEdit = findViewById(R.id.ujoy_login_email);
    pwdEdit = findViewById(R.id.ujoy_login_pwd);
    for (int id : new int[] {R.id.ujoy_login_close, R.id.ujoy_login_btn, R.id.ujoy_btn_guest,
        R.id.ujoy_btn_facebook, R.id.ujoy_btn_google, R.id.ujoy_btn_naver}) {
      findViewById(id).setOnClickListener(this);
    }
  }

  public void setActionType(String action) {
    bind = PreferenceKeys.INTENT_ACTION_BIND.equals(action);
    if (bind) {
      findViewById(R.id.ujoy_login_others).setVisibility(GONE);
      ((Button) findViewById(R.id.ujoy_login_btn)).setText(R.string.ujoy_string_confirm);
    }
  }

  public void setCloseCallback(CloseCallback callback) {
    closeCallback = callback;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (ClickGuard.isFastClick(id)) return;
    // The view must be inflated with an Activity context, or this cast fails.
    Activity activity = (Activity) getContext();
    if (id == R.id.ujoy_login_close) {
      closeCallback.onClose();
    } else if (id == R.id.ujoy_btn_guest) {
      guestFragment = new GuestHintFragment();
      guestFragment.setListener(this);
      commit(fragments().beginTransaction().replace(R.id.ujoy_login_container, guestFragment));
      panel.setVisibility(GONE);
    } else if (id == R.id.ujoy_login_btn) {
      // Only the email is trimmed, so spaces in the password are kept; if either field is empty,
      // an invalid-input toast is shown and no request is made.
      String email = emailEdit.getText().toString().trim();
      String pwd = pwdEdit.getText().toString();
      if (email.isEmpty() || pwd.isEmpty()) {
        PayUtils.showToast(activity, R.string.ujoy_string_wrong_input);
      } else if (bind) {
        AccountManager.getInstance().bindEmail(email, pwd, this);
      } else {
        AccountManager.getInstance().emailLogin(email, pwd, this);
      }
    } else {
      // Every remaining button is a platform login: Facebook passes type 2, Google 4, and the last
      // one, the Naver button, 5.
      AccountManager.getInstance().platformLogin(activity,
          id == R.id.ujoy_btn_facebook ? 2 : id == R.id.ujoy_btn_google ? 4 : 5, false, this);
    }
  }

  private FragmentManager fragments() {
    return ((Activity) getContext()).getFragmentManager();
  }

  private void commit(FragmentTransaction transaction) {
    // commitAllowingStateLoss does not throw after the activity state is saved, and
    // executePendingTransactions applies the change now, so the fragment is already added or
    // removed when this returns.
    transaction.commitAllowingStateLoss();
    fragments().executePendingTransactions();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Removes any guest fragment when the view leaves the window, so it does not stay in the
    // activity without its panel.
    onBack(true);
    AppContext.setLoginViewShowing(false);
  }

  @Override
  public void onBack(boolean closed) {
    if (guestFragment != null && guestFragment.isAdded()) {
      commit(fragments().beginTransaction().remove(guestFragment));
    }
    guestFragment = null;
    panel.setVisibility(VISIBLE);
  }

  @Override
  public void onConfirm() {
    AccountManager.getInstance().guestLogin(this);
  }

  @Override
  public void onLoginStart() {
    loadingView.setVisibility(VISIBLE);
  }

  @Override
  public void onLoginSuccess(LoginResult result) {
    loadingView.setVisibility(GONE);
    closeCallback.onClose();
  }

  @Override
  public void onLoginFailed(int code, String errorMsg) {
    loadingView.setVisibility(GONE);
    // A positive code is turned into text through ErrorMessages, otherwise the given message is
    // used; in bind mode it is placed into the bind-failure string.
    String reason = code > 0 ? ErrorMessages.getMessage(code) : errorMsg;
    PayUtils.showToast(getContext(),
        bind ? getContext().getString(R.string.ujoy_string_bind_fail, reason) : reason);
  }
}
