/*
 * Carries a UserAction from a fragment's button to whoever hosts that fragment.
 */
package com.sylavik.games.sdk.SdkCore;

import com.sylavik.games.sdk.pay.UserAction;

public interface ActionCallback {
  void onAction(UserAction action);
}
