/*
 * Base for one-purpose account edit screens: a subclass supplies the layout and the server
 * request, and this class wires both buttons to a single listener. It also serves as the request's
 * ApiCallback. Confirm checks the fields, shows a loading state, then calls submit. onSuccess and
 * onError hide the loading state and show a toast, and a success also returns home. A subclass may
 * override onSuccess to store the result, as long as it then calls super.
 */
package com.sylavik.games.sdk.account;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.SdkCore.ActionCallback;
import com.sylavik.games.sdk.api.ApiCallback;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.ErrorMessages;
import com.sylavik.games.sdk.pay.UserAction;
import com.sylavik.games.sdk.util.PayUtils;

/**
 * A form of one or two fields (ujoy_et, ujoy_et_new) with cancel and confirm: confirm sends the
 * non-empty fields through submit, then shows the result and goes back home.
 */
public abstract class ModifyFragment<T> extends Fragment implements ApiCallback<T> {
    public ActionCallback actionCallback;

    public abstract int getLayoutId();

    public abstract void submit(String first, String second);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        EditText first = view.findViewById(R.id.ujoy_et);
        // Null when the layout has no second field; the listener then passes null as the second
        // value.
        EditText second = view.findViewById(R.id.ujoy_et_new);
        View.OnClickListener listener = v -> {
            if (ClickGuard.isFastClick(v.getId())) return;
            if (v.getId() == R.id.ujoy_btn_cancel) {
                actionCallback.onAction(UserAction.BACK_HOME);
                return;
            }
            String a = first.getText().toString();
            String b = second == null ? null : second.getText().toString();
            // A null second value passes this check, so a one-field form only needs its first
            // field filled. A blank new password stops here; a form without that field does not.
            if (a.isEmpty() || "".equals(b)) {
                PayUtils.showToast(AppContext.getContext(), R.string.ujoy_string_wrong_input);
                return;
            }
            // Loading is shown before submit, and the matching HIDE_LOADING always comes from
            // onSuccess or onError.
            actionCallback.onAction(UserAction.SHOW_LOADING);
            submit(a, b);
        };
        view.findViewById(R.id.ujoy_btn_cancel).setOnClickListener(listener);
        view.findViewById(R.id.ujoy_btn_finish).setOnClickListener(listener);
        return view;
    }

    @Override
    public void onSuccess(T result) {
        actionCallback.onAction(UserAction.HIDE_LOADING);
        PayUtils.showToast(AppContext.getContext(), R.string.ujoy_string_modify_success);
        actionCallback.onAction(UserAction.BACK_HOME);
    }

    @Override
    public void onError(Throwable error, int code) {
        actionCallback.onAction(UserAction.HIDE_LOADING);
        // The code is the one ProductRequests passes on: the HTTP status, the server's non-zero
        // code, or -1 when no status was read.
        PayUtils.showToast(AppContext.getContext(), ErrorMessages.getMessage(code));
    }

    public void setActionCallback(ActionCallback callback) {
        actionCallback = callback;
    }
}
