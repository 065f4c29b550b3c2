/*
 * Static facade the game calls for setup, login, account, support, sharing, review, event and
 * payment features; most methods check channel, login state or a flag and then delegate to helper
 * singletons such as LoginHelper, AccountManager, PurchaseManager and ConversationHelper. Shared
 * state lives in AppContext and the sdkInitialized flag. create(Application) must run first: it
 * sets sdkInitialized, which initSdk checks before storing the app key and device ID and starting
 * LoginHelper. Payment is routed by channel either to an in-app purchase or to a signed web
 * payment page opened in UjoyProtocolActivity.
 */
package com.sylavik.games.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.sylavik.games.sdk.analytics.OrderReporter;
import com.sylavik.games.sdk.activity.UjoyProtocolActivity;
import com.sylavik.games.sdk.activity.UserManagerActivity;
import com.sylavik.games.sdk.bean.LoginResult;
import com.sylavik.games.sdk.bean.OrderInfo;
import com.sylavik.games.sdk.config.ShareHelper;
import com.sylavik.games.sdk.pay.AccountManager;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.pay.ConversationHelper;
import com.sylavik.games.sdk.pay.LoginHelper;
import com.sylavik.games.sdk.pay.PreferenceKeys;
import com.sylavik.games.sdk.pay.PurchaseManager;
import com.sylavik.games.sdk.util.AppUtil;
import com.sylavik.games.sdk.util.DeviceUtil;
import com.sylavik.games.sdk.util.Logger;
import com.sylavik.games.sdk.util.PayUtils;
import com.sylavik.games.sdk.util.PrefUtils;
import com.sylavik.games.sdk.util.SignUtils;
import com.sylavik.games.sdk.util.UiThread;
import com.sylavik.games.sdk.view.PaymentModeView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UJoySDK {

  /**
   * Set only by create(Application) from AppContext.initialize; while it is false, initSdk reports
   * failure to any non-null callback and stops.
   */
  public static boolean sdkInitialized = false;

  /**
   * 初始化SDK
   *
   * @param activity context
   * @param appKey   应用ID
   */
  public static void initSdk(Activity activity, String appKey, final UjoyInitCallback callback) {
    // Delegates with a null device ID, so the other overload derives one from
    // DeviceUtil.getDeviceKey.
    initSdk(activity, appKey, null, callback);
  }

  /**
   * 初始化SDK
   *
   * @param activity    context
   * @param appKey      应用ID
   * @param deviceId    设备ID
   * @param ujoyCallback 初始化结果回调
   */
  public static void initSdk(final Activity activity, final String appKey, String deviceId, final UjoyInitCallback ujoyCallback) {
    if (activity == null) {
      Logger.error("[UJoySDK:init] error: activity cannot be null");
      return;
    }
    // Requires create(Application) to have run successfully; with a null callback this check is
    // skipped and setup continues even when the flag is false.
    if (!sdkInitialized && ujoyCallback != null) {
      ujoyCallback.onInitFail(activity.getString(R.string.ujoy_string_init_fail_param_miss));
      return;
    }
    AppContext.getInstance().appKey = appKey;
    // A null or empty deviceId is replaced by DeviceUtil.getDeviceKey of the application context.
    if (TextUtils.isEmpty(deviceId)) {
      AppContext.getInstance().deviceId = DeviceUtil.getDeviceKey(activity.getApplicationContext());
    } else {
      AppContext.getInstance().deviceId = deviceId;
    }
    // appKey and deviceId are stored in AppContext before LoginHelper.init, so they are already
    // set when it runs with the caller's callback.
    LoginHelper.init(activity, ujoyCallback);
  }

  /**
   * 获取设备ID
   *
   * @param context  上下文
   * @param callback 结果回调
   */
  public static void getDeviceId(Context context, UjoyDeviceIdCallback callback) {
    // A cached ID is returned at once through the callback; otherwise the lookup runs in a
    // UiThread.execute task and the callback fires from there, after caching.
    if (TextUtils.isEmpty(AppContext.getCachedDeviceId())) {
      UiThread.execute(() -> {
        String id = "";
        try {
          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
          // When the user limits ad tracking, the advertising ID is discarded and the fallback
          // chain below applies.
          if (!adInfo.isLimitAdTrackingEnabled()) {
            id = adInfo.getId();
          } else {
            id = "";
          }
        } catch (Exception e) {
          // A lookup failure leaves id empty, so the finally block still resolves a value and
          // calls back.
          e.printStackTrace();
        } finally {
          // 广告ID不可用时依次退回 android_id、备用ID、本地生成的随机ID
          if (id.equals("00000000-0000-0000-0000-000000000000") || id.isEmpty()) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
          }
          if (TextUtils.isEmpty(id)) {
            id = AppContext.getFallbackId();
          }
          // An ID stored earlier under SELF_ADID is reused, so the random value stays the same
          // across calls and restarts; only when none is stored is a new 16-character one created
          // and saved.
          if (id.isEmpty()) {
            id = PrefUtils.getString(context, PreferenceKeys.SELF_ADID);
            if (id.isEmpty()) {
              id = PayUtils.randomString(16);
              PrefUtils.putString(context, PreferenceKeys.SELF_ADID, id);
            }
          }
          // Caching means later calls take the immediate branch without another lookup.
          AppContext.setCachedDeviceId(id);
          callback.onResult(id);
        }
      });
    } else {
      callback.onResult(AppContext.getCachedDeviceId());
    }
  }

  /**
   * 账号登录
   *
   * @param context 上下文
   */
  public static void accountLogin(Activity context) {
    // A null activity is a hard error here, unlike initSdk, which only logs and returns.
    if (context == null) {
      throw new RuntimeException("context is null, fail to login.");
    }
    LoginHelper.login(context);
  }

  /**
   * 切换账号
   *
   * @param context 上下文
   */
  public static void switchAccount(Activity context) {
    if (context == null) {
      throw new RuntimeException("context is null, fail to login.");
    }
    LoginHelper.switchAccount(context);
  }

  /**
   * 账号绑定
   *
   * @param context 上下文
   */
  public static void bindAccount(Activity context) {
    LoginResult loginResult = AccountManager.getInstance().getLoginResult();
    // Binding is offered only when the current login type is 1; with no login result nothing
    // happens.
    if (loginResult == null || loginResult.getLoginType() != 1) {
      return;
    }
    UserManagerActivity.startWithAction(context, PreferenceKeys.INTENT_ACTION_BIND);
  }

  /**
   * 获取登录方式
   */
  public static int ujoyLoginType() {
    LoginResult loginResult = AccountManager.getInstance().getLoginResult();
    // With no login result the reported type is 1, e.g. before any login this returns 1 rather
    // than failing.
    return loginResult == null ? 1 : loginResult.getLoginType();
  }

  /**
   * 用户中心
   *
   * @param context 上下文
   */
  public static void showUserCenter(Activity context) {
    LoginResult loginResult = AccountManager.getInstance().getLoginResult();
    // The user center opens only for a login result that is present and valid.
    if (loginResult == null || !loginResult.isValid()) {
      return;
    }
    UserManagerActivity.startWithAction(context, PreferenceKeys.INTENT_ACTION_HOME);
  }

  /**
   * SDK 游戏界面是否正在显示
   */
  public static boolean isSdkViewShown() {
    return AppContext.isViewShown();
  }

  /**
   * 打开客服
   *
   * @param context 上下文
   */
  public static void showConversation(Activity context, HashMap<String, Object> params) {
    // Both support entry points do nothing unless LoginHelper.conversationEnabled is set.
    if (!LoginHelper.conversationEnabled) {
      return;
    }
    ConversationHelper.openConversation(context, params);
  }

  /**
   * 打开FAQ页面
   *
   * @param context 上下文
   */
  public static void showFaqs(Activity context, HashMap<String, Object> params) {
    if (!LoginHelper.conversationEnabled) {
      return;
    }
    LoginResult loginResult = AccountManager.getInstance().getLoginResult();
    // Users with a valid login get FAQs through ConversationHelper; everyone else gets the faqUrl
    // page in the web view.
    if (loginResult != null && loginResult.isValid()) {
      ConversationHelper.openFaqs(context, params);
    } else {
      UJoySDK.openWebView(context, AppContext.getInstance().faqUrl);
    }
  }

  /**
   * 去商店评分
   *
   * @param context 上下文
   */
  public static void storeReview(Activity context) {
    // Store review applies only to the GP channel, compared case-insensitively; other channels
    // return without effect.
    if (AppContext.getInstance().channel.equalsIgnoreCase("GP")) {
      ReviewManager manager = ReviewManagerFactory.create(context);
      Task<ReviewInfo> request = manager.requestReviewFlow();
      request.addOnCompleteListener(requestTask -> {
        // A failed request that carries no exception produces no log; the outcome of the launched
        // flow is only logged.
        if (requestTask.isSuccessful()) {
          // We can get the ReviewInfo object
          ReviewInfo reviewInfo = requestTask.getResult();
          Task<Void> flow = manager.launchReviewFlow(context, reviewInfo);
          flow.addOnCompleteListener(flowTask -> {
            Logger.info("result:" + flowTask.isSuccessful());
          });
        } else if (requestTask.getException() != null) {
          Logger.info("error:" + requestTask.getException().getMessage());
        }
      });
    }
  }

  /**
   * SDK 状态改变回调 ( 由SDK  -> 游戏 )
   *
   * @param callback 回调
   */
  public static void setIsViewShownChangedCallback(UjoyIsViewShownChangedCallback callback) {
    AppContext.setViewShownCallback(callback);
  }

  /**
   * 登录回调设置( 由SDK  -> 游戏 )
   */
  public static void setLoginCallback(final UJoyLoginCallback loginCallback) {
    AppContext.setLoginCallback(loginCallback);
  }

  /**
   * 支付回调设置( 由SDK  -> 游戏 )
   */
  public static void setPayCallback(final UJoyPayCallback payCallback) {
    AppContext.setPayCallback(payCallback);
  }

  /**
   * 获取fcm token回调( 由SDK  -> 游戏 )
   */
  public static void setFcmTokenCallBack(final UjoyFcmTokenCallBack fcmCallBack) {
    AppContext.setFcmCallback(fcmCallBack);
  }

  /**
   * 生命周期 onDestroy
   *
   * @param context 上下文
   */
  public static void onDestroy(Activity context) {
    Logger.info("onDestroy");
    LoginHelper.onDestroy(context);
  }

  /**
   * 支付
   */
  public static void pay(Activity activity, OrderInfo orderInfo) {

    // Precondition: a login result must exist, because getInAppSwitchFlag is called on it before
    // the channel is checked.
    LoginResult loginResult = AccountManager.getInstance().getLoginResult();

    String channel = AppContext.getInstance().channel;

    // The condition groups as (flag == 1 and GP) or ZY: channel ZY enters here whatever the flag,
    // GP with flag 0 falls through to the plain Google Play purchase below, and OS goes to One
    // Store.
    if (loginResult.getInAppSwitchFlag() == 1 && channel.equalsIgnoreCase("GP")
        || channel.equalsIgnoreCase("ZY")) {
      boolean rememberPayment = PrefUtils.getBoolean(activity, PreferenceKeys.PAYMENTS_REMEMBER);
      long rememberPaymentTime = PrefUtils.getLong(activity, PreferenceKeys.PAYMENTS_REMEMBER_TIME);
      // Quick mode skips the chooser and goes straight to mode 1, the web payment.
      if (loginResult.getInAppSwitchQuickMode() == 1) {
        startPayment(activity, orderInfo, 1);
      } else if (!rememberPayment || PayUtils.isExpired(rememberPaymentTime, System.currentTimeMillis())) {
        // With no remembered choice, or once PayUtils.isExpired reports the stored time as
        // expired, a full-screen PaymentModeView is overlaid and the mode picked there drives
        // startPayment.
        PaymentModeView modeView = new PaymentModeView(activity, mode -> startPayment(activity, orderInfo, mode));
        activity.addContentView(modeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      } else {
        // Otherwise the remembered PAYMENTS_TYPE is reused without asking.
        startPayment(activity, orderInfo, PrefUtils.getInt(activity, PreferenceKeys.PAYMENTS_TYPE));
      }
    } else if (channel.equalsIgnoreCase("OS")) {
      PurchaseManager.getInstance().launchPurchase(activity, orderInfo, PreferenceKeys.TYPE_ONE_STORE);
    } else if (channel.equalsIgnoreCase("GP")) {
      PurchaseManager.getInstance().launchPurchase(activity, orderInfo, PreferenceKeys.TYPE_GOOGLE_PLAY);
    }
  }

  /**
   * 发起支付：0 走应用内购买，其他走网页支付
   */
  public static void startPayment(Activity activity, OrderInfo orderInfo, int paymentMode) {
    // Mode 0 is the Google Play in-app purchase; any other value, including 1 from quick mode,
    // opens the web payment page.
    if (paymentMode == 0) {
      PurchaseManager.getInstance().launchPurchase(activity, orderInfo, PreferenceKeys.TYPE_GOOGLE_PLAY);
    } else {
      HashMap<String, String> params = buildPayParams(orderInfo);
      String host = ShareHelper.getApiHost();
      // A configured API host containing api-test switches the payment page to its test host.
      String payWebHost = "https://payhub" + (host.contains("api-test") ? "-test" : "") + ".ujoygames.com";
      // Only the entries from buildPayParams are signed with signKey; the extra value is put in
      // the query but is not part of the signed set.
      String sign = SignUtils.sign(params, AppContext.getInstance().signKey);
      // The signed parameters and their signature form the query after the extra value.
      String url = payWebHost + "?extra=" + orderInfo.getExtra() + "&" + PayUtils.buildQuery(params) + "&sign=" + sign;
      openWebView(activity, url);
    }
  }

  /**
   * 一键分享到FB
   *
   * @param activity   上下文
   * @param shareTitle 分享标题
   */
  public static void shareToFacebook(Activity activity, String shareTitle, UjoyShareCallback callback) {
    // Facebook sharing stops quietly when the channel is disabled, and shows an install hint when
    // the Facebook app is missing.
    if (PayUtils.isChannelDisabled(ShareHelper.getDisabledChannels(), "facebook")) {
      return;
    }
    if (!AppUtil.isAppInstalled(activity, "com.facebook.katana")) {
      PayUtils.showToast(activity.getApplicationContext(), R.string.ujoy_string_fb_install_hint);
      return;
    }

    AccountManager.getInstance().shareFacebook(activity, shareTitle, callback);
  }

  /**
   * 一键分享到Ins
   *
   * @param activity 上下文
   * @param path     图片地址
   */
  public static void shareToIns(Activity activity, String path) {
    // Same gating as shareToFacebook, applied to the ins channel and the Instagram package.
    if (PayUtils.isChannelDisabled(ShareHelper.getDisabledChannels(), "ins")) {
      return;
    }
    if (!AppUtil.isAppInstalled(activity, "com.instagram.android")) {
      PayUtils.showToast(activity.getApplicationContext(), R.string.ujoy_string_ins_install_hint);
      return;
    }

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("image/*");
    // The intent targets Instagram's share handler directly, and the chooser below still wraps it.
    shareIntent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");

    // 图片文件
    File image = new File(path);
    try {
      // The authority is the package name plus .provider, so it must match a FileProvider declared
      // with that authority; getUriForFile throws for files outside that provider's configured
      // paths, and the throw lands in the catch below.
      String authority = activity.getPackageName() + ".provider";
      shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity.getApplicationContext(), authority, image));
      shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      activity.startActivity(Intent.createChooser(shareIntent, "Share to"));
      // The share_show event is reported only when the chooser starts without an exception.
      OrderReporter.getInstance().report("share_show", null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 订阅推送深度链接
   *
   * @param callback 回调
   */
  public static void subscribeForDeepLink(UjoyDeeplinkCallback callback) {
    AppContext.setDeepLinkCallback(callback);
  }

  /**
   * 事件上报
   *
   * @param eventName 事件名称
   * @param params    参数集
   */
  public static void trackEvent(String eventName, Map<String, Object> params) {
    OrderReporter.getInstance().report(eventName, params);
  }

  /**
   * 返回键处理
   */
  public static boolean handleBackPressed(Activity activity) {
    return LoginHelper.onBackPressed(activity);
  }

  /**
   * 打开webview
   *
   * @param url 网页地址
   */
  public static void openWebView(Activity activity, String url) {
    UjoyProtocolActivity.start(activity, url);
  }

  /**
   * 构建支付订单参数
   *
   * @param orderInfo ujoy支付参数
   */
  public static HashMap<String, String> buildPayParams(OrderInfo orderInfo) {
    // These keys are exactly the set signed in startPayment, so adding or renaming one changes
    // both the signature and the query.
    HashMap<String, String> params = new HashMap<>();
    params.put("gameId", AppContext.getInstance().gameId);
    params.put("channel", AppContext.getInstance().channel);
    // Requires a login result, since openId and token are read from it.
    params.put("openId", AccountManager.getInstance().getLoginResult().getOpenId());
    params.put("token", AccountManager.getInstance().getLoginResult().getToken());
    params.put("gameOrderId", orderInfo.getGameOrderId());
    // The numeric server ID is turned into text by string concatenation.
    params.put("gameServerId", orderInfo.getGameServerId() + "");
    params.put("gameRoleId", orderInfo.getGameRoleId());
    params.put("productId", orderInfo.getProductId());
    return params;
  }

  public static void querySkuDetails(List<String> skuList, UjoyGpSkuDetailsCallback callback) {
    // Outside the GP channel this method never invokes the callback.
    if (AppContext.getInstance().channel.equalsIgnoreCase("GP")) {
      PurchaseManager.getInstance().querySkus(skuList, callback);
    }
  }

  /**
   * 订阅推送topic
   */
  public static void subscribeToTopic(Activity activity, String topic) {
    LoginHelper.subscribeTopic(activity, topic);
  }

  /**
   * 接收登录或支付回调
   */
  public static void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
    // The activity argument is not passed on; only requestCode, resultCode and data reach
    // AccountManager.
    AccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
  }


  /**
   * 登出
   */
  public static void logout() {
    AccountManager.getInstance().logout();
  }

  /**
   * 初始化
   */
  public static void create(Application application) {
    // 生命周期回调
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // 设置字体大小不变
        Resources res = activity.getResources();
        // Each created activity gets a fresh Configuration with fontScale 1.0 applied to its
        // resources, so the system font-size setting does not scale text in that activity.
        Configuration config = new Configuration();
        config.fontScale = 1.0f;
        res.updateConfiguration(config, res.getDisplayMetrics());
      }

      // The remaining lifecycle hooks are empty and exist only because the interface requires
      // them.
      @Override
      public void onActivityStarted(Activity activity) {
      }
      
      @Override
      public void onActivityResumed(Activity activity) {
      }
      
      @Override
      public void onActivityPaused(Activity activity) {
      }
      
      @Override
      public void onActivityStopped(Activity activity) {
      }
      
      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }
      
      @Override
      public void onActivityDestroyed(Activity activity) {
      }
    });
    // This must run before initSdk, since the flag set here gates it; OrderReporter is initialised
    // after AppContext.
    sdkInitialized = AppContext.initialize(application);
    OrderReporter.getInstance().init(application);
  }
}
