/*
 * Signals whether initialisation succeeded, with a message when it failed.
 */
package com.sylavik.games.sdk;

public interface UjoyInitCallback {
  void onInitSuccess();

  void onInitFail(String msg);
}
