/*
 * Changes the password by sending the two fields, old then new, to the password endpoint; a
 * success yields an empty string.
 */
package com.sylavik.games.sdk.account;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.api.ProductRequests;

public class ModifyPasswordFragment extends ModifyFragment<String> {
    @Override
    public int getLayoutId() {
        return R.layout.ujoy_fragment_modify_password;
    }

    @Override
    public void submit(String oldPwd, String newPwd) {
        ProductRequests.modifyPassword(oldPwd, newPwd, this);
    }
}
