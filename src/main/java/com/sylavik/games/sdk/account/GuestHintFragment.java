/*
 * Builds a guest-login notice with a text title (the title image is hidden), a fixed content
 * message, and back and confirm buttons. Both buttons report to the GuestHintListener: back calls
 * onBack(false) and confirm calls onConfirm, so setListener must be called before either is
 * tapped. A count stored in preferences chooses between first-time and repeat wording and decides
 * whether back is offered.
 */
package com.sylavik.games.sdk.account;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.SdkCore.listener.GuestHintListener;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.util.PrefUtils;

/**
 * No constructor is declared, so the implicit public no-argument constructor lets the framework
 * recreate the fragment.
 */
public class GuestHintFragment extends Fragment {
    public GuestHintListener listener;
    public void setListener(GuestHintListener listener) {
        this.listener = listener;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.ujoy_fragment_guest_hint, container, false);
        TextView btnLeft = rootLayout.findViewById(R.id.ujoy_btn_left);
        View dialogTitleIv = rootLayout.findViewById(R.id.ujoy_dialog_title_iv);
        // The image title is swapped for the text title, whose wording is chosen further down from
        // the stored count.
        dialogTitleIv.setVisibility(View.GONE);
        TextView dialogTitleTv = rootLayout.findViewById(R.id.ujoy_dialog_title_tv);
        dialogTitleTv.setVisibility(View.VISIBLE);
        TextView noticeContent = rootLayout.findViewById(R.id.ujoy_notice_content);

        noticeContent.setText(R.string.ujoy_string_guest_login_hint_content);
        btnLeft.setText(R.string.ujoy_string_back);
        btnLeft.setOnClickListener(v -> {
            // Each button is guarded by its own view id, so a rapid repeat on one button does not
            // block the other.
            if(ClickGuard.isFastClick(v.getId()))return;
            // Back always passes false to the listener.
            listener.onBack(false);
        });
        TextView btnRight = rootLayout.findViewById(R.id.ujoy_btn_right);
        btnRight.setText(R.string.ujoy_string_confirm);
        btnRight.setOnClickListener(v -> {
            if(ClickGuard.isFastClick(v.getId()))return;
            listener.onConfirm();
        });

        // Read from preferences under PreferenceKeys.FIRST_GUEST_LOGIN. Above 1, the "already logged in"
        // title is shown and back is hidden, leaving confirm as the only choice.
        int guestHintCount = PrefUtils.getInt(AppContext.getContext(),PreferenceKeys.FIRST_GUEST_LOGIN);
        // A stored count of exactly 1 still takes the else branch, which shows the first-time
        // title with back visible. Only 2 or more switches the wording.
        if(guestHintCount>1){
            dialogTitleTv.setText(R.string.ujoy_string_guest_already_login_hint);
            btnLeft.setVisibility(View.GONE);
        }else {
            dialogTitleTv.setText(R.string.ujoy_string_guest_login_hint);
            btnLeft.setVisibility(View.VISIBLE);
        }
        return rootLayout;
    }
}
