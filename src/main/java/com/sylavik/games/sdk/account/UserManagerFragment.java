/*
 * Shows the account panel with the avatar, display name, a menu of account actions, and a bind
 * entry for guests. initViews looks the views up once from onViewCreated. refreshUserInfo runs on
 * every onResume and switches between guest and member layouts using AccountManager's LoginResult.
 * Taps go to the host as UserAction values through actionCallback. Choosing an avatar from a
 * bottom popup sends updateUserInfo, and its result is written back into the shared LoginResult
 * and the header views. setActionCallback also starts a quiet profile request for non-guests.
 */
package com.sylavik.games.sdk.account;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.adapter.AvatarAdapter;
import com.sylavik.games.sdk.adapter.UserManagerAdapter;
import com.sylavik.games.sdk.api.ApiCallback;
import com.sylavik.games.sdk.api.ProductRequests;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.model.MenuItem;
import com.sylavik.games.sdk.model.UserInfo;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.ClickGuard;
import com.sylavik.games.sdk.pay.UserAction;
import com.sylavik.games.sdk.SdkCore.ActionCallback;
import com.sylavik.games.sdk.util.AppUtil;
import com.sylavik.games.sdk.util.PayUtils;
import com.sylavik.games.sdk.view.CircleImageView;
import com.sylavik.games.sdk.view.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

/**
 * The view fields are null until initViews runs from onViewCreated. Methods that touch them, such
 * as refreshUserInfo and updateAvatar's callback, rely on the view already being created.
 */
public class UserManagerFragment extends Fragment {
    public RecyclerView managerList;
    public ImageView settingView;
    public PopupWindow avatarPopup;
    public AvatarAdapter avatarAdapter;
    public CircleImageView avatarView;
    public TextView nameView;
    public TextView guestHintView;
    public TextView bindView;
    public ImageView editView;
    public UserManagerAdapter userManagerAdapter;
    /**
     * Read once at view creation. It sets the column count of both the menu list and the avatar
     * grid.
     */
    public boolean landscape;
    public ActionCallback actionCallback;

    public UserManagerFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ujoy_fragment_user_manager, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onViewCreated has filled the view fields, so the header
        // reflects whatever LoginResult holds at that moment.
        refreshUserInfo();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final void initViews(View view) {
        editView = view.findViewById(R.id.ujoy_edit);
        
        view.findViewById(R.id.ujoy_nickname_rl).setOnClickListener(v -> {
            // isGuest is checked at tap time, so for guests the nickname row and the avatar do
            // nothing.
            if(ClickGuard.isFastClick(v.getId())||isGuest())return;
            actionCallback.onAction(UserAction.MODIFY_NICKNAME);
        });
        avatarView = view.findViewById(R.id.ujoy_user_icon);
        guestHintView = view.findViewById(R.id.ujoy_guest_hint);
        avatarView.setOnClickListener(v -> {
            if(ClickGuard.isFastClick(v.getId())||isGuest())return;
            showAvatarPopup();
        });
        bindView = view.findViewById(R.id.ujoy_bind);
        settingView = view.findViewById(R.id.ujoy_setting);
        // The bind entry is only made visible for guests, by refreshUserInfo.
        bindView.setOnClickListener(v -> {
            actionCallback.onAction(UserAction.SHOW_BINDVIEW);
        });
        nameView = view.findViewById(R.id.ujoy_name);
        managerList = view.findViewById(R.id.ujoy_manager_list);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        userManagerAdapter = new UserManagerAdapter();
        // Only MenuItem entries forward their action; clicks on any other item type are ignored.
        userManagerAdapter.setOnItemClickListener(item -> {
            if(item instanceof MenuItem){
                actionCallback.onAction(((MenuItem) item).action);
            }
        });
        if(getActivity()!=null) {
            // Phones in landscape get a two-column grid. Tablets in any orientation, and phones in
            // portrait, get a single-column list.
            if (!AppUtil.isTablet(getActivity()) && landscape){
                managerList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            }
            else {
                managerList.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
            managerList.addItemDecoration(new RecycleViewDivider(0, 2, ResourcesCompat.getColor(getResources(), R.color.ujoy_color_avatar_line_common, getActivity().getTheme()), false));
            managerList.addItemDecoration(new RecycleViewDivider(1, 2, ResourcesCompat.getColor(getResources(), R.color.ujoy_color_avatar_line_common, getActivity().getTheme()), false));
            managerList.setAdapter(userManagerAdapter);
        }

        ((TextView)view.findViewById(R.id.ujoy_api_version)).setText("Ver:"+AppContext.getInstance().version+"/1.2.7");
        // The menu is filled even when there was no activity to attach the adapter; the adapter
        // still receives its data.
        loadMenuItems();
    }

    /**
     * A missing LoginResult counts as a guest, as does user type 1. Every other user type counts
     * as a full account.
     */
    public final boolean isGuest(){
        LoginResult result = AccountManager.getInstance().getLoginResult();
        if(result==null)return true;
        return result.getUserType()==1;
    }

    /**
     * Returns null once the fragment is detached. showAvatarPopup checks this before building the
     * popup.
     */
    public final Window getActivityWindow() {
        if (getActivity() != null) {
            return getActivity().getWindow();
        } else {
            return null;
        }
    }

    public final void showAvatarPopup(){
        // The adapter is created once and reused by later popups. Its listener closes the current
        // popup and clears the field before sending the update.
        if(avatarAdapter==null) {
            avatarAdapter = new AvatarAdapter();
            avatarAdapter.setOnItemClickListener(item -> {
                if(avatarPopup!=null){
                    avatarPopup.dismiss();
                    avatarPopup=null;
                }
                String avatarResource = (String) item;
                // Keeps the text after the last underscore. For example,
                // "R.drawable.ujoy_avatar_5" gives "5". With no underscore, lastIndexOf returns
                // -1, so the substring starts at 0 and the whole string is kept.
                avatarResource = avatarResource.substring(avatarResource.lastIndexOf("_") + 1);
                updateAvatar(true,avatarResource);
            });
        }
        // Stops before inflating anything when there is no activity window to dim or attach to.
        if(getActivityWindow()==null)return;
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.ujoy_popwindow_avatar, null);
        avatarPopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        avatarPopup.setFocusable(true);
        WindowManager.LayoutParams lp=getActivityWindow().getAttributes();
        // Dims the activity window to 70% while the popup is open. The dismiss listener below
        // restores full opacity.
        lp.alpha=0.7f;
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // A transparent background, together with outside-touchable, lets a tap outside the popup
        // dismiss it.
        avatarPopup.setBackgroundDrawable(dw);
        avatarPopup.setOutsideTouchable(true);
        getActivityWindow().setAttributes(lp);
        avatarPopup.setAnimationStyle(R.style.ujoy_pop_bottom_up_style);//设置动画
        avatarPopup.showAtLocation(avatarView, Gravity.BOTTOM, 0, 0);
        avatarPopup.setOnDismissListener(() -> {
            // The window is fetched again at dismiss time rather than reusing lp.
            WindowManager.LayoutParams lp1 = getActivityWindow().getAttributes();
            lp1.alpha=1f;
            getActivityWindow().setAttributes(lp1);
        });
        RecyclerView avatarRecycler = popupView.findViewById(R.id.ujoy_avatar_rcy);
        // The grid uses 6 columns in landscape and 3 in portrait. Unlike the menu list, it does
        // not check for a tablet.
        avatarRecycler.setLayoutManager(new GridLayoutManager(getActivity(),landscape?6:3));
        avatarRecycler.addItemDecoration(new RecycleViewDivider(
                0, 2, ResourcesCompat.getColor(getResources(), R.color.ujoy_color_avatar_line_common, getActivity().getTheme()), false));
        avatarRecycler.addItemDecoration(new RecycleViewDivider(
                1, 2, ResourcesCompat.getColor(getResources(), R.color.ujoy_color_avatar_line_common, getActivity().getTheme()), false));
        avatarRecycler.setAdapter(avatarAdapter);
    }

    public final void loadMenuItems() {
        List<MenuItem> dataList = new ArrayList<>(3);
        LoginResult loginResult = AccountManager.getInstance().getLoginResult();
        // Change-password is offered only when the login has a non-empty email. Destroy-account is
        // always present, so the list holds one or two items.
        if(loginResult!=null&& !TextUtils.isEmpty(loginResult.getEmail()))
            dataList.add(createMenuItem(R.string.ujoy_string_modify_pwd, UserAction.MODIFY_PASSWORD));
        dataList.add(createMenuItem(R.string.ujoy_string_destroy_account, UserAction.ACCOUNT_DESTROY));

        userManagerAdapter.setData(dataList);
    }

    public final MenuItem createMenuItem(int titleRes, UserAction action) {
        MenuItem item = new MenuItem();
        item.titleRes = titleRes;
        item.action = action;
        return item;
    }

    public void refreshUserInfo(){
        // The guest layout hides the menu, edit and setting views, and shows the default avatar 1.
        if(isGuest()){
            guestHintView.setVisibility(View.VISIBLE);
            editView.setVisibility(View.GONE);
            bindView.setVisibility(View.VISIBLE);
            settingView.setVisibility(View.GONE);
            nameView.setText(R.string.ujoy_string_guest_hint);
            managerList.setVisibility(View.GONE);
            avatarView.setImageResource(R.drawable.ujoy_avatar_1);
        }else {
            editView.setVisibility(View.VISIBLE);
            managerList.setVisibility(View.VISIBLE);
            settingView.setVisibility(View.VISIBLE);
            bindView.setVisibility(View.GONE);
            guestHintView.setVisibility(View.GONE);
            LoginResult loginResult = AccountManager.getInstance().getLoginResult();
            // The name falls back from nickname, to masked email, to openId, all placed in the
            // same format string. For example, an empty nickname with an email present shows
            // maskEmail(email).
            if(TextUtils.isEmpty(loginResult.getNickname()) && TextUtils.isEmpty(loginResult.getEmail())) {
                nameView.setText(String.format(getString(R.string.ujoy_string_usermanger_id), loginResult.getOpenId()));
            }else {
                nameView.setText(String.format(getString(R.string.ujoy_string_usermanger_id), TextUtils.isEmpty(loginResult.getNickname()) ? PayUtils.maskEmail(loginResult.getEmail()) : loginResult.getNickname()));
            }
            // An avatar id of 0 or less keeps the current image. Otherwise a resource name such as
            // "R.drawable.ujoy_avatar_3" is resolved through PayUtils.getAvatarResource.
            if(loginResult.getAvatarId()>0) {
                if(getActivity()!=null)
                    avatarView.setImageResource(PayUtils.getAvatarResource(getActivity(), "R.drawable.ujoy_avatar_" + loginResult.getAvatarId()));
            }
        }
    }

    public void setActionCallback(ActionCallback callback){
        actionCallback = callback;
        // For non-guests this sends a quiet update with an empty avatar value. It shows no loading
        // or toast, but its success path still copies the nickname and avatar id into LoginResult.
        if(!isGuest()){
            updateAvatar(false,"");
        }
    }

    /**
     * showToast marks a user-started change. It gates the loading indicator and both toasts, and
     * it is also passed as the first argument of updateUserInfo.
     */
    public final void updateAvatar(boolean showToast,String avatarResource){
        if(actionCallback!=null && showToast)actionCallback.onAction(UserAction.SHOW_LOADING);
        ProductRequests.updateUserInfo(showToast,"",avatarResource, new ApiCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // Only a non-empty nickname replaces the stored one, but avatarId is always
                // written, even when it is 0.
                if(!TextUtils.isEmpty(userInfo.nickname)){
                    AccountManager.getInstance().getLoginResult().setNickname(userInfo.nickname);
                    nameView.setText(String.format(AppContext.getContext().getString(R.string.ujoy_string_usermanger_id), userInfo.nickname));
                }
                AccountManager.getInstance().getLoginResult().setAvatarId(userInfo.avatarId);
                if(actionCallback!=null && showToast)actionCallback.onAction(UserAction.HIDE_LOADING);
                // A returned avatar id of 0 or less leaves the current image in place, even though
                // 0 was stored above.
                if(userInfo.avatarId>0) {
                    if(getActivity()!=null)
                        avatarView.setImageResource(PayUtils.getAvatarResource(getActivity(), "R.drawable.ujoy_avatar_" + userInfo.avatarId));
                }
                if(showToast)PayUtils.showToast(AppContext.getContext(), R.string.ujoy_string_modify_success);
            }

            @Override
            public void onError(Throwable error, int responseCode) {
                // On failure, LoginResult and the views are left unchanged. A quiet call shows
                // nothing at all.
                if(actionCallback!=null && showToast)actionCallback.onAction(UserAction.HIDE_LOADING);
                if(showToast)PayUtils.showToast(AppContext.getContext(), R.string.ujoy_string_modify_fail);
            }
        });
    }
}
