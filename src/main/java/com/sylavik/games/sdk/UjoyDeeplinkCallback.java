/*
 * Hands over a received deep link as its URI string.
 */
package com.sylavik.games.sdk;

public interface UjoyDeeplinkCallback {
  void onDeepLink(String uri);
}
