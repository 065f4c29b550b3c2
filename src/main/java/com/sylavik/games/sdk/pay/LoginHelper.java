/*
 * Drives the SDK from the game's activity. init saves the activity that AccountManager uses to
 * restore orders and applies the server's init reply. login then tries a token login and falls
 * back to the login view. Only one login view is kept: showing one closes the old one first, and
 * AppContext's login-view flag follows it. onDestroy releases PurchaseManager and AccountManager
 * and closes the view.
 */
package com.sylavik.games.sdk.pay;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.UjoyInitCallback;
import com.sylavik.games.sdk.api.ApiCallback;
import com.sylavik.games.sdk.api.ProductRequests;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.callback.LoginCallback;
import com.sylavik.games.sdk.config.ShareHelper;
import com.sylavik.games.sdk.util.PayUtils;
import com.sylavik.games.sdk.view.LoginView;

import org.json.JSONObject;

/**
 * Init with the server, the login view on the game's activity, and the game's back key.
 */
public class LoginHelper {
    /**
     * Set from the init reply, and true only when its conversation field is 1.
     */
    public static boolean conversationEnabled;
    /**
     * Package-visible so AccountManager can restore orders on it; each init and each login
     * replaces it.
     */
    static Activity activity;
    private static LoginView loginView;

    public static void init(Activity activity, UjoyInitCallback callback) {
        LoginHelper.activity = activity;
        // Passed to AppContext before the request is sent, so a deep link is buffered even if init
        // fails.
        AppContext.setDeepLink(activity.getIntent().getData());
        ProductRequests.init(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                conversationEnabled = data.optInt("conversation") == 1;
                ShareHelper.setDisabledChannels(data.optString("disabledChannels"));
                // The messaging token is requested only after a successful init, and it is
                // forwarded only if an FCM callback is set when it arrives.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                    if (AppContext.getFcmCallback() != null) AppContext.getFcmCallback().onToken(token);
                });
                if (callback != null) callback.onInitSuccess();
            }

            @Override
            public void onError(Throwable error, int code) {
                // Only the error's message is passed on; the code is dropped.
                if (callback != null) callback.onInitFail(error.getMessage());
            }
        });
    }

    /** A remembered account logs in again by its token; otherwise the login view shows. */
    public static void login(Activity activity) {
        LoginHelper.activity = activity;
        LoginResult account = AccountManager.getInstance().getRememberedAccount();
        // A saved account that fails isValid is treated as no account.
        if (account == null || !account.isValid()) {
            showLoginView(activity);
            return;
        }
        // Success needs no handling here, because AccountManager's handle already tells the game.
        // Only a failure falls back to the login view.
        AccountManager.getInstance().tokenLogin(account, new LoginCallback() {
            @Override
            public void onLoginStart() {
            }

            @Override
            public void onLoginSuccess(LoginResult result) {
            }

            @Override
            public void onLoginFailed(int code, String errorMsg) {
                showLoginView(activity);
            }
        });
    }

    public static void switchAccount(Activity activity) {
        // Logs out first, so the saved account is cleared and the game is told before the view
        // appears.
        AccountManager.getInstance().logout();
        showLoginView(activity);
    }

    private static void showLoginView(Activity activity) {
        // Closes any earlier view, so two views never stack and loginView always refers to the
        // visible one.
        closeLoginView();
        LoginView view = (LoginView) View.inflate(activity, R.layout.ujoy_view_login_root, null);
        view.setActionType(PreferenceKeys.INTENT_ACTION_LOGIN);
        // The view's own close goes through closeLoginView, so the field and the AppContext flag
        // are reset.
        view.setCloseCallback(LoginHelper::closeLoginView);
        activity.addContentView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loginView = view;
        AppContext.setLoginViewShowing(true);
    }

    private static void closeLoginView() {
        if (loginView != null) {
            PayUtils.removeView(loginView);
            loginView = null;
            AppContext.setLoginViewShowing(false);
        }
    }

    public static boolean onBackPressed(Activity activity) {
        if (loginView == null) {
            return false;
        }
        // Back is consumed only while the login view shows, and consuming it closes the view.
        closeLoginView();
        return true;
    }

    public static boolean canHandleBack(Activity activity) {
        // Back is refused while the processing flag is set.
        return !AppContext.isProcessing();
    }

    public static void subscribeTopic(Activity activity, String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void onDestroy(Activity activity) {
        PurchaseManager.getInstance().release();
        AccountManager.getInstance().release();
        // Releases both managers, then removes the login view.
        closeLoginView();
    }
}
