/*
 * Account-management screen that hosts one fragment at a time in a single container, such as home,
 * bind, nickname, password or account deletion. The launching intent action picks the first
 * fragment. After that, fragments drive the screen by calling onAction, which swaps fragments,
 * starts a platform bind, overlays a login view, or toggles a loading overlay. While the overlay
 * is up it blocks back handling. handleBack sends non-home pages back to home in the home flow and
 * closes the screen otherwise. AccountManager gets activity results and is released when the
 * screen is destroyed.
 */
package com.sylavik.games.sdk.activity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.SdkCore.ActionCallback;
import com.sylavik.games.sdk.account.BindFragment;
import com.sylavik.games.sdk.account.DestroyAccountFragment;
import com.sylavik.games.sdk.account.ModifyNicknameFragment;
import com.sylavik.games.sdk.account.ModifyPasswordFragment;
import com.sylavik.games.sdk.account.UserManagerFragment;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.callback.LoginCallback;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.ErrorMessages;
import com.sylavik.games.sdk.pay.LoginHelper;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.pay.UserAction;
import com.sylavik.games.sdk.util.PayUtils;
import com.sylavik.games.sdk.view.LoginView;

public class UserManagerActivity extends BaseActivity implements ActionCallback {
  public FragmentManager fragmentManager;
  /**
   * Intent action fixed in onCreate; handleBack reads it to decide whether back returns home or
   * closes.
   */
  public String currentAction;
  /**
   * Tags identify the fragment in the container; switchFragment uses them to skip showing a page
   * that is already present.
   */
  public final String homeTag = "home";
  public final String bindTag = "bind";
  public final String modifyNicknameTag = "modify_nickname";
  public final String modifyPwdTag = "modify_pwd";
  public final String destroyAccountTag = "destroy_account";
  /**
   * While true, back presses are ignored; showLoading and hideLoading keep it in step with the
   * overlay's visibility.
   */
  public boolean isLoadingShown;
  public View loadingView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ImageView backView = findViewById(R.id.ujoy_title_back);
    backView.setVisibility(View.VISIBLE);
    backView.setOnClickListener(v -> handleBack());

    loadingView = findViewById(R.id.ujoy_loading_layout);

    RelativeLayout fragmentRoot = findViewById(R.id.ujoy_manager_container);
    // Animates size changes of the container when fragments swap.
    fragmentRoot.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    fragmentManager = getFragmentManager();
    Intent intent = getIntent();
    // Without an intent the screen stays open and empty, and currentAction remains null.
    if (intent == null) {
      return;
    }
    currentAction = intent.getAction();
    // An intent with no action closes the screen right away.
    if (currentAction == null) {
      finish();
      return;
    }
    switch (currentAction) {
      case PreferenceKeys.INTENT_ACTION_HOME:
        showHome();
        break;
      case PreferenceKeys.INTENT_ACTION_BIND:
        showBindView();
        break;
      // Any other action leaves the container empty.
      default:
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is forwarded unfiltered to AccountManager.
    AccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public int getLayoutId() {
    return R.layout.ujoy_activity_user_manager;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // AccountManager is released and ClickGuard reset each time this screen is destroyed.
    AccountManager.getInstance().release();
    ClickGuard.reset();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back is handled on key-up and consumed, so the default back behaviour never runs on top of
    // handleBack.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      handleBack();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  private void handleBack() {
    // LoginHelper can veto back first; the loading check then blocks back while a request is in
    // progress.
    if (!LoginHelper.canHandleBack(this)) {
      return;
    }
    if (isLoadingShown) {
      return;
    }
    // Outside the home page, back returns to the home page instead of closing.
    if (currentAction.equalsIgnoreCase(PreferenceKeys.INTENT_ACTION_HOME)
        && (fragmentManager.findFragmentById(R.id.ujoy_fragment_user_root) != null && !fragmentManager.findFragmentById(R.id.ujoy_fragment_user_root)
        .getTag()
        .equals(homeTag))
    ) {
      showHome();
      return;
    }
    // Reached in the bind flow, on the home page, or when the container holds no fragment.
    finish();
  }

  @Override
  public void onAction(UserAction action) {
    switch (action) {
      // FACEBOOK_BIND, GOOGLEPLAY_BIND and NAVER_BIND pass types 2, 4 and 5 to the platform login.
      case FACEBOOK_BIND:
        loginWithPlatform(2);
        break;
      case GOOGLEPLAY_BIND:
        loginWithPlatform(4);
        break;
      case NAVER_BIND:
        loginWithPlatform(5);
        break;
      case UJOY_BIND:
        showUjoyBind();
        break;
      case ACCOUNT_DESTROY:
        showDestroyAccount();
        break;
      case MODIFY_PASSWORD:
        showModifyPassword();
        break;
      case MODIFY_NICKNAME:
        showModifyNickname();
        break;
      case BACK_HOME:
        showHome();
        break;
      case SHOW_LOADING:
        showLoading();
        break;
      case HIDE_LOADING:
        hideLoading();
        break;
      case VIEW_CLOSE:
        finish();
        break;
      case SHOW_BINDVIEW:
        showBindView();
        break;
      default:
        break;
    }
  }

  public final void loginWithPlatform(int type) {
    // Start shows the loading overlay and success closes the screen. Both outcomes hide the
    // overlay, so back works again afterwards.
    AccountManager.getInstance().platformLogin(this, type, true, new LoginCallback() {
      @Override
      public void onLoginStart() {
        showLoadingFrom(UserManagerActivity.this);
      }

      @Override
      public void onLoginSuccess(LoginResult result) {
        hideLoadingFrom(UserManagerActivity.this);
        UserManagerActivity.this.finish();
      }

      @Override
      public void onLoginFailed(int code, String errorMsg) {
        hideLoadingFrom(UserManagerActivity.this);
        String toastMsg;
        // A positive code is turned into text by ErrorMessages. Otherwise the raw message is used,
        // so code 0 with "timeout" shows the bind-failure string with "timeout" filled in.
        if (code > 0) {
          toastMsg = String.format(UserManagerActivity.this.getString(R.string.ujoy_string_bind_fail),
              ErrorMessages.getMessage(code));
        } else {
          toastMsg = String.format(UserManagerActivity.this.getString(R.string.ujoy_string_bind_fail),  errorMsg);
        }
        PayUtils.showToast(getApplicationContext(),toastMsg);
      }
    });
  }

  public final void showBindView() {
    BindFragment bindFragment = new BindFragment();
    bindFragment.setActionCallback(this);
    switchFragment(bindFragment, bindTag);
  }

  public final void showUjoyBind() {
    LoginResult loginResult = AccountManager.getInstance().getLoginResult();
    // With no logged-in user nothing happens.
    if (loginResult == null) {
      return;
    }
    // An account that already has an email only gets a toast; the login view is shown only for
    // accounts without one.
    boolean mailAlreadyBound = !TextUtils.isEmpty(loginResult.getEmail());
    if (mailAlreadyBound) {
      PayUtils.showToast(getApplicationContext(),R.string.ujoy_string_user_has_bound);
      return;
    }
    LoginView loginView =
        (LoginView) View.inflate(this, R.layout.ujoy_view_login_root, null);
    loginView.setActionType(PreferenceKeys.INTENT_ACTION_BIND);
    loginView.setCloseCallback(() -> {
      AppContext.setLoginViewShowing(false);
      finish();
    });
    // The login view is added over the whole window on top of the fragments, and its close
    // callback clears the AppContext flag and closes the screen.
    addContentView(loginView,
        new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    AppContext.setLoginViewShowing(true);
  }

  public final void showModifyNickname() {
    ModifyNicknameFragment modifyNicknameFragment = new ModifyNicknameFragment();
    modifyNicknameFragment.setActionCallback(this);
    switchFragment(modifyNicknameFragment, modifyNicknameTag);
  }

  public final void showModifyPassword() {
    ModifyPasswordFragment changePwdFragment = new ModifyPasswordFragment();
    changePwdFragment.setActionCallback(this);
    switchFragment(changePwdFragment, modifyPwdTag);
  }

  public final void showDestroyAccount() {
    DestroyAccountFragment destroyAccountFragment =
        new DestroyAccountFragment();
    destroyAccountFragment.setActionCallback(this);
    switchFragment(destroyAccountFragment, destroyAccountTag);
  }

  public final void showLoading() {
    isLoadingShown = true;
    loadingView.setVisibility(View.VISIBLE);
  }

  public final void hideLoading() {
    isLoadingShown = false;
    loadingView.setVisibility(View.GONE);
  }

  public final void showHome() {
    UserManagerFragment userManagerFragment = new UserManagerFragment();
    userManagerFragment.setActionCallback(this);
    switchFragment(userManagerFragment, homeTag);
  }

  /**
   * The fragment is dropped if it is already added or another fragment holds the same tag, so
   * showHome while home is showing does nothing.
   */
  public final void switchFragment(Fragment fragment, String tag) {
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    if (fragment.isAdded() || fragmentManager.findFragmentByTag(tag) != null) {
      return;
    }
    fragmentTransaction.replace(R.id.ujoy_fragment_user_root, fragment, tag);
    // Commits even after state has been saved, and executePendingTransactions applies the replace
    // at once so handleBack sees the new tag right away.
    fragmentTransaction.commitAllowingStateLoss();
    fragmentManager.executePendingTransactions();
  }

  /**
   * The action should be INTENT_ACTION_HOME or INTENT_ACTION_BIND; any other action opens an empty
   * screen, and a null action closes it.
   */
  public static void startWithAction(Activity activity,String action) {
    Intent intent = new Intent(activity,UserManagerActivity.class);
    intent.setAction(action);
    activity.startActivity(intent);
  }

  /**
   * Static bridges let the anonymous LoginCallback reach the loading toggles.
   */
  public static void hideLoadingFrom(UserManagerActivity activity) {
    activity.hideLoading();
  }

  public static void showLoadingFrom(UserManagerActivity userManagerActivity) {
    userManagerActivity.showLoading();
  }
}
