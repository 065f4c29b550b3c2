/*
 * Told whether a view is now shown, each time that state changes.
 */
package com.sylavik.games.sdk;

public interface UjoyIsViewShownChangedCallback {
  void onChanged(boolean shown);
}
