/*
 * Returns store prices keyed by product id, or a failure code and message.
 */
package com.sylavik.games.sdk;

import java.util.Map;

public interface UjoyGpSkuDetailsCallback {
  void onSuccess(Map<String, String> prices);

  void onFail(int code, String msg);
}
