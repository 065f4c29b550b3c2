/*
 * Delivers a device identifier once it has been obtained.
 */
package com.sylavik.games.sdk;

public interface UjoyDeviceIdCallback {
  void onResult(String deviceId);
}
