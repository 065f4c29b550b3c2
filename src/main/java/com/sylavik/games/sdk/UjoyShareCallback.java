/*
 * Reports whether a share attempt succeeded.
 */
package com.sylavik.games.sdk;

public interface UjoyShareCallback {
  void onShareResult(boolean success);
}
