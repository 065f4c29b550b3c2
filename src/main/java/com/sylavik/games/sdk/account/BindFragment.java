/*
 * Inflates the bind layout and routes all four account buttons to one click handler. That handler
 * turns the clicked view's id into a bind UserAction and passes it to the host's ActionCallback.
 * ClickGuard drops repeated quick taps on the same button before any action is sent.
 */
package com.sylavik.games.sdk.account;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.SdkCore.ActionCallback;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.UserAction;

/**
 * The bind choices for a guest: Facebook, Google, Naver or an Ujoy (email) account.
 */
public class BindFragment extends Fragment implements View.OnClickListener {
    /**
     * Must be set through setActionCallback before any button is clicked, because onClick calls it
     * without a null check.
     */
    public ActionCallback actionCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ujoy_fragment_bind, container, false);
        for (int id : new int[] {R.id.ujoy_btn_facebook, R.id.ujoy_btn_google, R.id.ujoy_btn_naver,
                R.id.ujoy_btn_ujoy}) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ClickGuard.isFastClick(id)) return;
        // Any id other than the first three, which in this layout is the Ujoy button, maps to
        // UJOY_BIND.
        actionCallback.onAction(id == R.id.ujoy_btn_facebook ? UserAction.FACEBOOK_BIND
                : id == R.id.ujoy_btn_google ? UserAction.GOOGLEPLAY_BIND
                : id == R.id.ujoy_btn_naver ? UserAction.NAVER_BIND : UserAction.UJOY_BIND);
    }

    public void setActionCallback(ActionCallback callback) {
        actionCallback = callback;
    }
}
