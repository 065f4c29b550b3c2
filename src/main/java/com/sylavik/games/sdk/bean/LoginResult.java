/*
 * Holds one signed-in account as the server's login replies return it, and round-trips it through
 * JSON text with fromJson and toJson. Only the nickname and the avatar id can change after
 * parsing. An account counts as valid when its token is non-empty.
 */
package com.sylavik.games.sdk.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult {
    private String openId;
    private String token;
    private int loginType;
    private int userType;
    private String email;
    private String nickname;
    private int avatarId;
    private int inAppSwitchFlag;
    private int inAppSwitchQuickMode;

    /**
     * Missing keys read as "" for strings and 0 for numbers, so a reply without a token yields an
     * account whose isValid is false.
     */
    public static LoginResult fromJson(JSONObject json) {
        LoginResult result = new LoginResult();
        result.openId = json.optString("openId");
        result.token = json.optString("token");
        result.loginType = json.optInt("loginType");
        result.userType = json.optInt("userType");
        result.email = json.optString("email");
        result.nickname = json.optString("nickname");
        result.avatarId = json.optInt("avatarId");
        result.inAppSwitchFlag = json.optInt("inAppSwitchFlag");
        result.inAppSwitchQuickMode = json.optInt("inAppSwitchQuickMode");
        return result;
    }

    public String toJson() {
        try {
            // Writes the same keys that fromJson reads, so parsing this text and passing it to
            // fromJson restores every field.
            return new JSONObject().put("openId", openId).put("token", token).put("loginType", loginType)
                    .put("userType", userType).put("email", email).put("nickname", nickname)
                    .put("avatarId", avatarId).put("inAppSwitchFlag", inAppSwitchFlag)
                    .put("inAppSwitchQuickMode", inAppSwitchQuickMode).toString();
        } catch (JSONException e) {
            // Callers get "" rather than an exception when building the JSON fails.
            return "";
        }
    }

    public boolean isValid() {
        // TextUtils.isEmpty treats both null and "" as no token.
        return !TextUtils.isEmpty(token);
    }

    public String getOpenId() {
        return openId;
    }

    public String getToken() {
        return token;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getUserType() {
        return userType;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public int getInAppSwitchFlag() {
        return inAppSwitchFlag;
    }

    public int getInAppSwitchQuickMode() {
        return inAppSwitchQuickMode;
    }
}
