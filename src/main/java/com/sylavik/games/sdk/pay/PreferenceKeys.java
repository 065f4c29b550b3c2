/*
 * Holds the string keys and integer type codes shared by the pay package: a cache name, intent
 * action names, stored-setting keys and the channel and order type codes 0 to 7.
 */
package com.sylavik.games.sdk.pay;

public class PreferenceKeys {
    public static final String CACHE_NAME = "ujoy.game.cache-v1.0";

    public static final String INTENT_ACTION_LOGIN = "intent_key_action_login";
    public static final String INTENT_ACTION_BIND = "intent_key_action_bind";
    public static final String INTENT_ACTION_HOME = "intent_key_action_home";

    public static final String APP_OPEN = "key_app_open";
    public static final String LOGIN_OPEN = "key_login_open";

    public static final String SELF_ADID = "key_self_adid";
    public static final String LAST_SHOW_TIME = "key_last_showtime";
    public static final String LOGIN_SHOW_NUM = "key_login_show_num";

    public final static String ACCOUNT_USER="account_user";


    public final static String ROUTER="key_router";
    public final static String FIRST_GUEST_LOGIN="key_first_guest_login";


    public static final String ACCOUNT_NAME = "key_account_name";
    public static final String IS_REMEMBER = "key_is_remember";

    public static final String PAYMENTS_REMEMBER = "key_payments_remember";
    public static final String PAYMENTS_REMEMBER_TIME = "key_payments_remember_time";
    public static final String PAYMENTS_TYPE = "key_payments_type";

    /**
     * Type codes go to ChannelFactory as channel types and are stored on PayOrder as order types;
     * submitOrder and buildParams branch on the order type.
     */
    public static final int TYPE_ZERO = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;
    /**
     * Orders of this type send inapp_data_signature and inapp_purchase_data. querySkus always uses
     * this type, and restoreOrders picks it for every channel name except "OS".
     */
    public static final int TYPE_GOOGLE_PLAY = 6; //Google Play支付
    /**
     * Orders of this type come from PurchaseData, carry a transactionId and are verified at
     * ShareHelper.getOneStoreVerifyUrl(). TYPE_GOOGLE_PLAY orders send signature and purchase data
     * instead.
     */
    public static final int TYPE_ONE_STORE = 7;

    public static final String DEBUG_APP = "debug.ujoygames.app";
}
