/*
 * Told of a login success with its result, a failure with code and message, or a logout.
 */
package com.sylavik.games.sdk;

import com.sylavik.games.sdk.bean.LoginResult;

public interface UJoyLoginCallback {
  void onLoginSuccess(LoginResult result);

  void onLoginFail(int code, String msg);

  void onLogout();
}
