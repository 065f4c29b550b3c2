/*
 * Delivers one token string through onToken once it is available.
 */
package com.sylavik.games.sdk;

public interface UjoyFcmTokenCallBack {
  void onToken(String token);
}
