/*
 * Login listener: a start notice, success with a LoginResult, or failure with a code and message.
 */
package com.sylavik.games.sdk.callback;

import com.sylavik.games.sdk.bean.LoginResult;

public interface LoginCallback {
  void onLoginStart();

  void onLoginSuccess(LoginResult result);

  void onLoginFailed(int code, String errorMsg);
}
