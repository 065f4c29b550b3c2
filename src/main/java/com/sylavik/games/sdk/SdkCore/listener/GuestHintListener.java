/*
 * Reports the guest hint's outcome: going back with a closed flag, or confirming.
 */
package com.sylavik.games.sdk.SdkCore.listener;

public interface GuestHintListener {
  void onBack(boolean closed);

  void onConfirm();
}
