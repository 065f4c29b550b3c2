/*
 * Edits the nickname. It submits the nickname with an empty avatar, and on success copies a
 * non-empty returned nickname into the stored login result.
 */
package com.sylavik.games.sdk.account;

import android.text.TextUtils;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.api.ProductRequests;
import com.sylavik.games.sdk.model.UserInfo;
import com.sylavik.games.sdk.pay.AccountManager;

public class ModifyNicknameFragment extends ModifyFragment<UserInfo> {
    @Override
    public int getLayoutId() {
        return R.layout.ujoy_fragment_modify_nickname;
    }

    @Override
    public void submit(String nickname, String unused) {
        // Following updateUserInfo's rule, the empty avatar leaves the avatar unchanged.
        ProductRequests.updateUserInfo(true, nickname, "", this);
    }

    @Override
    public void onSuccess(UserInfo info) {
        // An empty returned nickname keeps the locally stored one.
        if (!TextUtils.isEmpty(info.nickname)) {
            AccountManager.getInstance().getLoginResult().setNickname(info.nickname);
        }
        super.onSuccess(info);
    }
}
