/*
 * Sends every login path through one ApiCallback built by handle, which keeps the result in memory
 * and preferences, counts guest logins, tells the caller's LoginCallback and then, for logins but
 * not binds, the game's callback and PurchaseManager.restoreOrders. A platform login runs in two
 * steps: platformLogin saves the callback, type and bind flag and opens the account chooser, and
 * the host must forward the chooser's result to onActivityResult, which fetches a token and sends
 * the request. Shares use the same forwarding. Because one instance holds this state, only one
 * platform login and one share can wait at a time.
 */
package com.sylavik.games.sdk.pay;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sylavik.games.sdk.UjoyShareCallback;
import com.sylavik.games.sdk.api.ApiCallback;
import com.sylavik.games.sdk.api.ProductRequests;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.callback.LoginCallback;
import com.sylavik.games.sdk.util.PrefUtils;
import com.sylavik.games.sdk.util.UiThread;

import org.json.JSONObject;

/**
 * The current account and every way to log in. A successful login is remembered under
 * PreferenceKeys.ACCOUNT_USER, told to the game and followed by restoring stored orders.
 */
public class AccountManager {
    public static final int REQUEST_CHOOSE_ACCOUNT = 7001;
    public static final int REQUEST_SHARE = 7002;
    /**
     * Indexed directly by the type passed to platformLogin, so that type must be between 0 and 5.
     */
    private static final String[] ACCOUNT_TYPES = {"", "", "com.facebook.auth.login", "", "com.google",
            "com.nhn.android.naverlogin"};
    private static AccountManager instance;
    private LoginResult loginResult;
    private Activity activity;
    private LoginCallback pendingCallback;
    private int pendingType;
    private boolean pendingBind;
    private UjoyShareCallback shareCallback;

    /**
     * Synchronized lazy creation, so concurrent first calls get the same instance.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Null until a login succeeds in this process, and null again after logout.
     * getRememberedAccount reads the saved copy instead.
     */
    public LoginResult getLoginResult() {
        return loginResult;
    }

    public LoginResult getRememberedAccount() {
        try {
            String saved = PrefUtils.getString(AppContext.getContext(), PreferenceKeys.ACCOUNT_USER);
            // An empty value and any parse failure both give null, so a corrupt saved account
            // counts as no account.
            return TextUtils.isEmpty(saved) ? null : LoginResult.fromJson(new JSONObject(saved));
        } catch (Exception e) {
            return null;
        }
    }

    public void tokenLogin(LoginResult account, LoginCallback callback) {
        // onLoginStart is called before the request is sent, so the caller hears of the start even
        // when the request then fails.
        callback.onLoginStart();
        ProductRequests.tokenLogin(account, handle(callback, false, false));
    }

    public void guestLogin(LoginCallback callback) {
        callback.onLoginStart();
        // guest is true only here, so only guest logins increase FIRST_GUEST_LOGIN.
        ProductRequests.guestLogin(handle(callback, false, true));
    }

    public void emailLogin(String email, String password, LoginCallback callback) {
        callback.onLoginStart();
        ProductRequests.emailLogin(email, password, handle(callback, false, false));
    }

    public void bindEmail(String email, String password, LoginCallback callback) {
        callback.onLoginStart();
        // Binds with type 3, passing the email and password and empty token fields. bind is true,
        // so the game's callback and the order restore are skipped.
        ProductRequests.bind(3, email, password, "", "", handle(callback, true, false));
    }

    /** Lets the user pick the platform's account on the device; onActivityResult goes on. */
    public void platformLogin(Activity activity, int type, boolean bind, LoginCallback callback) {
        // These fields carry the request over to onActivityResult. A second call before the result
        // arrives replaces them, so only the latest callback is answered.
        this.activity = activity;
        pendingCallback = callback;
        pendingType = type;
        pendingBind = bind;
        // Limits the chooser to the single account type mapped from this login type.
        Intent intent = android.accounts.AccountManager.newChooseAccountIntent(null, null,
                new String[]{ACCOUNT_TYPES[type]}, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
    }

    public void shareFacebook(Activity activity, String title, UjoyShareCallback callback) {
        shareCallback = callback;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        // The send intent is tied to one package; if no activity in that package matches,
        // startActivityForResult throws ActivityNotFoundException.
        intent.setPackage("com.facebook.katana");
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share result is only whether the activity returned RESULT_OK. The callback is
        // cleared so that a later result is not reported twice.
        if (requestCode == REQUEST_SHARE && shareCallback != null) {
            shareCallback.onShareResult(resultCode == Activity.RESULT_OK);
            shareCallback = null;
        }
        // Share results also end here, because their request code differs from the chooser's.
        if (requestCode != REQUEST_CHOOSE_ACCOUNT || pendingCallback == null) {
            return;
        }
        LoginCallback callback = pendingCallback;
        // Cleared before replying, so a repeated result finds no callback and is ignored.
        pendingCallback = null;
        // A cancelled chooser reports -1 and "cancel" without calling onLoginStart.
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onLoginFailed(-1, "cancel");
            return;
        }
        Account account = new Account(data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME),
                data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE));
        // Copied to locals because the lambdas below run later, when another platformLogin may
        // already have changed the fields.
        int type = pendingType;
        boolean bind = pendingBind;
        callback.onLoginStart();
        // Uses the activity saved by platformLogin.
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(activity);
        UiThread.execute(() -> {
            String token = null;
            try {
                // The true argument is notifyAuthFailure, so the platform may post its own notice
                // when the user must grant access. Any exception leaves token null.
                token = accounts.blockingGetAuthToken(account, "oauth2", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String platformToken = token;
            // The result is handed back through UiThread.runOnUiThread. An empty or missing token
            // fails with -1 and no request is sent.
            UiThread.runOnUiThread(() -> {
                if (TextUtils.isEmpty(platformToken)) {
                    callback.onLoginFailed(-1, "no auth token");
                } else if (bind) {
                    // A bind sends the token and account name with empty email and password, while
                    // a login sends the type, token and name.
                    ProductRequests.bind(type, "", "", platformToken, account.name, handle(callback, true, false));
                } else {
                    ProductRequests.platformLogin(type, platformToken, account.name, handle(callback, false, false));
                }
            });
        });
    }

    public void logout() {
        // Clears both the in-memory and the saved account, so the next LoginHelper.login shows the
        // login view instead of trying a token login.
        loginResult = null;
        PrefUtils.putString(AppContext.getContext(), PreferenceKeys.ACCOUNT_USER, "");
        if (AppContext.getLoginCallback() != null) AppContext.getLoginCallback().onLogout();
    }

    public void release() {
        // Drops the pending login and the activity, so a chooser result that arrives later finds
        // no callback and is ignored.
        pendingCallback = null;
        activity = null;
    }

    private ApiCallback<LoginResult> handle(LoginCallback callback, boolean bind, boolean guest) {
        return new ApiCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                loginResult = result;
                // Saved before any callback runs, so a callback that reads getRememberedAccount
                // already sees the new account.
                PrefUtils.putString(AppContext.getContext(), PreferenceKeys.ACCOUNT_USER, result.toJson());
                if (guest) {
                    // Grows by one per successful guest login; for example, a stored 2 becomes 3.
                    int count = PrefUtils.getInt(AppContext.getContext(), PreferenceKeys.FIRST_GUEST_LOGIN);
                    PrefUtils.putInt(AppContext.getContext(), PreferenceKeys.FIRST_GUEST_LOGIN, count + 1);
                }
                callback.onLoginSuccess(result);
                // A bind stops after the caller is told, because the game's callback and the order
                // restore belong to logins only.
                if (bind) return;
                if (AppContext.getLoginCallback() != null) AppContext.getLoginCallback().onLoginSuccess(result);
                // Restores orders on LoginHelper's activity, which is the one given to init or
                // login, not the one saved by platformLogin.
                PurchaseManager.getInstance().restoreOrders(LoginHelper.activity);
            }

            @Override
            public void onError(Throwable error, int code) {
                // As on success, a bind does not reach the game's failure callback.
                callback.onLoginFailed(code, error.getMessage());
                if (!bind && AppContext.getLoginCallback() != null) {
                    AppContext.getLoginCallback().onLoginFail(code, error.getMessage());
                }
            }
        };
    }
}
