/*
 * Builds a support URL on the API host. It copies the game's params as strings, adds gameId,
 * deviceId and the logged-in openId, URL-encodes every value and opens the result in
 * UjoyProtocolActivity.
 */
package com.sylavik.games.sdk.pay;

import android.app.Activity;

import com.sylavik.games.sdk.activity.UjoyProtocolActivity;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.config.ShareHelper;
import com.sylavik.games.sdk.util.PayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the support chat and the FAQ pages of the API host, with the game's params and the
 * player's ids.
 */
public class ConversationHelper {
    public static void openConversation(Activity activity, HashMap<String, Object> params) {
        open(activity, "/support/chat", params);
    }

    public static void openFaqs(Activity activity, HashMap<String, Object> params) {
        open(activity, "/support/faq", params);
    }

    private static void open(Activity activity, String path, HashMap<String, Object> params) {
        Map<String, String> query = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // String.valueOf turns a null value into the text "null".
                query.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        LoginResult account = AccountManager.getInstance().getLoginResult();
        // Put after the caller's params, so these three keys override any params of the same name.
        query.put("gameId", AppContext.getInstance().gameId);
        query.put("deviceId", AppContext.getInstance().deviceId);
        // Empty when no login has succeeded in this process.
        query.put("openId", account == null ? "" : account.getOpenId());
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // Values are encoded in place here, before PayUtils.buildQuery joins the map; keys
                // are left as given.
                entry.setValue(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        UjoyProtocolActivity.start(activity, ShareHelper.getApiHost() + path + "?" + PayUtils.buildQuery(query));
    }
}
