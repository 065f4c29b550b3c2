/*
 * Pairs a string resource id for a menu title with the UserAction it triggers.
 */
package com.sylavik.games.sdk.model;

import com.sylavik.games.sdk.pay.UserAction;

public class MenuItem {
    public int titleRes;
    public UserAction action;
}
