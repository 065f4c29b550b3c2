/*
 * Each public method names an endpoint, builds its fields with params, says whether the session
 * must be attached, and supplies a parser from the reply's data to the callback's type. post signs
 * the map. Then, on a UiThread worker, it URL-encodes each value, sends the map as a form body and
 * parses the reply. The result or the first exception goes back on the UI thread. Calls with a
 * null callback still run, but nothing is reported.
 */
package com.sylavik.games.sdk.api;

import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.bean.OrderInfo;
import com.sylavik.games.sdk.config.ShareHelper;
import com.sylavik.games.sdk.http.HttpClient;
import com.sylavik.games.sdk.http.HttpResponse;
import com.sylavik.games.sdk.model.UserInfo;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.util.PayUtils;
import com.sylavik.games.sdk.util.SignUtils;
import com.sylavik.games.sdk.util.UiThread;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Every call to the SDK's server: a signed form POST on a background thread, answered on the UI
 * thread. The reply is {"code":0,"msg":"","data":{...}}; a non-zero code goes to onError.
 */
public class ProductRequests {

    /**
     * Turns the reply's data object into the callback's type; any exception it throws goes to
     * onError.
     */
    interface Parser<T> {
        T parse(JSONObject data) throws Exception;
    }

    public static void init(ApiCallback<JSONObject> callback) {
        // Sent without session fields, so it works before anyone has logged in.
        post("/sdk/init", params("appKey", AppContext.getInstance().appKey,
                "version", AppContext.getInstance().version), false, data -> data, callback);
    }

    public static void guestLogin(ApiCallback<LoginResult> callback) {
        post("/user/guest", params(), false, LoginResult::fromJson, callback);
    }

    public static void emailLogin(String email, String password, ApiCallback<LoginResult> callback) {
        post("/user/email", params("email", email, "password", password), false, LoginResult::fromJson, callback);
    }

    public static void tokenLogin(LoginResult account, ApiCallback<LoginResult> callback) {
        // Sends the given account's openId and token as plain fields rather than through the
        // session flag, so they come from that account, not from the current login.
        post("/user/token", params("openId", account.getOpenId(), "token", account.getToken()), false,
                LoginResult::fromJson, callback);
    }

    public static void platformLogin(int type, String platformToken, String account, ApiCallback<LoginResult> callback) {
        // The type is sent as its decimal string; for example, 2 becomes "2".
        post("/user/platform", params("type", "" + type, "platformToken", platformToken, "account", account),
                false, LoginResult::fromJson, callback);
    }

    /** Binds an email and password (type 3) or a platform account (2, 4, 5) to the current account. */
    public static void bind(int type, String email, String password, String platformToken, String account,
                            ApiCallback<LoginResult> callback) {
        // The fields a type does not use are sent as empty strings, because params replaces null
        // with "".
        post("/user/bind", params("type", "" + type, "email", email, "password", password,
                "platformToken", platformToken, "account", account), true, LoginResult::fromJson, callback);
    }

    public static void modifyPassword(String oldPassword, String newPassword, ApiCallback<String> callback) {
        // The reply's data is ignored; a success yields an empty string.
        post("/user/password", params("oldPassword", oldPassword, "newPassword", newPassword), true,
                data -> "", callback);
    }

    /** Empty fields change nothing, so a call with both empty only reads the user's info. */
    public static void updateUserInfo(boolean showToast, String nickname, String avatar, ApiCallback<UserInfo> callback) {
        // Missing reply fields become "" and 0 through optString and optInt.
        post("/user/info", params("nickname", nickname, "avatar", avatar), true, data -> {
            UserInfo info = new UserInfo();
            info.nickname = data.optString("nickname");
            info.avatarId = data.optInt("avatarId");
            return info;
        }, callback);
    }

    public static void deleteAccount(String type, ApiCallback<String> callback) {
        post("/user/delete", params("type", type), true, data -> "", callback);
    }

    /** Answers "orderId##amount". */
    public static void requestOrder(OrderInfo info, ApiCallback<String> callback) {
        // The server id is sent as its decimal string. For orderId A1 and amount 4.99 the callback
        // gets "A1##4.99"; if either field is missing, getString throws and the call goes to
        // onError.
        post("/order/create", params("productId", info.getProductId(), "gameOrderId", info.getGameOrderId(),
                "gameServerId", "" + info.getGameServerId(), "gameRoleId", info.getGameRoleId(),
                "extra", info.getExtra()), true,
                data -> data.getString("orderId") + "##" + data.getString("amount"), callback);
    }

    public static void consumeOrder(String orderId) {
        // Has no callback, so a failure of this call is reported nowhere.
        post("/order/consume", params("orderId", orderId), true, data -> "", null);
    }

    public static void event(String event, String params) {
        post("/event", params("event", event, "params", params), false, data -> "", null);
    }

    /**
     * Reads its arguments as key/value pairs, so it needs an even count; an odd count makes
     * pairs[i + 1] throw. Null values become "". gameId, channel and deviceId are added last and
     * overwrite any pair with those keys.
     */
    private static Map<String, String> params(String... pairs) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        params.put("gameId", AppContext.getInstance().gameId);
        params.put("channel", AppContext.getInstance().channel);
        params.put("deviceId", AppContext.getInstance().deviceId);
        return params;
    }

    private static <T> void post(String path, Map<String, String> params, boolean session, Parser<T> parser,
                                 ApiCallback<T> callback) {
        // Session fields are added only when they are requested and an account is logged in;
        // otherwise the request goes out without them.
        LoginResult account = AccountManager.getInstance().getLoginResult();
        if (session && account != null) {
            params.put("openId", account.getOpenId());
            params.put("token", account.getToken());
        }
        // The signature is computed over the map as it stands: after the session fields, before
        // URL-encoding. The sign entry is then encoded and sent like any other field.
        params.put("sign", SignUtils.sign(params, AppContext.getInstance().signKey));
        String url = ShareHelper.getApiHost() + path;
        UiThread.execute(() -> {
            T result = null;
            Exception error = null;
            // Stays -1 if the call fails before any HTTP status is read, so a network error
            // reaches onError with code -1.
            int code = -1;
            try {
                Map<String, String> encoded = new HashMap<>();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    encoded.put(entry.getKey(), encode(entry.getValue()));
                }
                HttpResponse response = HttpClient.post(url, PayUtils.buildQuery(encoded), null);
                code = response.getCode();
                // A non-200 status throws with the status kept in code; a 500, for example,
                // reaches onError as code 500.
                if (code != 200) throw new IOException("HTTP " + code);
                JSONObject reply = new JSONObject(response.getBody());
                // A missing code field reads as 0 and counts as success.
                code = reply.optInt("code");
                if (code != 0) throw new IOException(reply.optString("msg"));
                JSONObject data = reply.optJSONObject("data");
                // A missing data field is parsed as an empty object, so a parser sees optString
                // and optInt defaults rather than null.
                result = parser.parse(data == null ? new JSONObject() : data);
            } catch (Exception e) {
                error = e;
            }
            if (callback == null) return;
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            T value = result;
            Exception failure = error;
            int failureCode = code;
            UiThread.runOnUiThread(() -> {
                if (failure == null) callback.onSuccess(value);
                else callback.onError(failure, failureCode);
            });
        });
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
