/*
 * Shows an account-deletion screen where the finish button sends a delete request only after the
 * user types the exact text of the destroy-account string. Cancel, loading and close requests go
 * to the host as UserAction values through actionCallback, so setActionCallback must be called
 * before any button is tapped. On success, a full-screen success dialog is laid over the activity.
 * Confirming that dialog logs the account out and asks the host to close the view.
 */
package com.sylavik.games.sdk.account;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.api.ApiCallback;
import com.sylavik.games.sdk.api.ProductRequests;
import com.sylavik.games.sdk.dialog.DestroySuccessDialog;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.ErrorMessages;
import com.sylavik.games.sdk.pay.UserAction;
import com.sylavik.games.sdk.SdkCore.ActionCallback;
import com.sylavik.games.sdk.util.PayUtils;

public class DestroyAccountFragment extends Fragment implements View.OnClickListener {
    public ActionCallback actionCallback;
    public EditText inputEdit;
    public DestroyAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ujoy_fragment_destroy_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)view.findViewById(R.id.ujoy_small_title)).setText(R.string.ujoy_string_destroy_account);
        // The hint resource is parsed as HTML in legacy mode so that any markup inside it renders
        // as styled text. This overload needs API 24 or later.
        Spanned htmlString = Html.fromHtml(getString(R.string.ujoy_string_destroy_account_hint), Html.FROM_HTML_MODE_LEGACY);
        ((TextView)view.findViewById(R.id.ujoy_hint)).setText(htmlString);
        inputEdit = view.findViewById(R.id.ujoy_et);
        view.findViewById(R.id.ujoy_btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.ujoy_btn_finish).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Returns early when ClickGuard reports a rapid repeat for this view id, so a quick double
        // tap does not start a second delete request.
        if(ClickGuard.isFastClick(id))return;
        if(id==R.id.ujoy_btn_finish){
            // Only surrounding whitespace is trimmed, so the comparison is exact and
            // case-sensitive against the localized title. For example, the right words in a
            // different case fall through to the wrong-input toast.
            if(inputEdit.getText().toString().trim().equals(getString(R.string.ujoy_string_destroy_account))) {
                // Loading is shown before the request, and both onSuccess and onError hide it, so
                // every outcome ends the loading state.
                actionCallback.onAction(UserAction.SHOW_LOADING);
                ProductRequests.deleteAccount("1", new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        actionCallback.onAction(UserAction.HIDE_LOADING);
                        showDestroySuccess();
                    }

                    @Override
                    public void onError(Throwable error, int responseCode) {
                        actionCallback.onAction(UserAction.HIDE_LOADING);
                        // The toast text is looked up from the numeric response code, not taken
                        // from the Throwable.
                        PayUtils.showToast(AppContext.getContext(), ErrorMessages.getMessage(responseCode));
                    }
                });
            }
            else {
                PayUtils.showToast(AppContext.getContext(),R.string.ujoy_string_wrong_input);
            }
        }
        // This is a separate if rather than an else. The two ids differ, so at most one branch
        // runs per click.
        if(id==R.id.ujoy_btn_cancel){
            actionCallback.onAction(UserAction.BACK_HOME);
        }
    }

    public void setActionCallback(ActionCallback callback){
        actionCallback=callback;
    }

    public final void showDestroySuccess(){
        AppContext.setProcessing(true);
        DestroySuccessDialog destroySuccessDialog = new DestroySuccessDialog(getActivity(), 1, getActivity().getString(R.string.ujoy_string_destroy_success), new DestroySuccessDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                // Logout runs before VIEW_CLOSE, so the session is already cleared when the host
                // closes the view.
                AccountManager.getInstance().logout();
                actionCallback.onAction(UserAction.VIEW_CLOSE);
            }

            @Override
            public void onCancel() {
            }
        });
        // The dialog is a View added to the activity's content with MATCH_PARENT in both
        // directions. It covers the whole screen instead of sitting inside this fragment's
        // container.
        ViewGroup.LayoutParams  params= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        getActivity().addContentView(destroySuccessDialog,params );
    }
}
