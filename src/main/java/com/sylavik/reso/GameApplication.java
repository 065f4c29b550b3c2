/*
 * Registers the SDK with the application as soon as the process creates it.
 */
package com.sylavik.reso;

import android.app.Application;

import com.sylavik.games.sdk.UJoySDK;

public class GameApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    UJoySDK.create(this);
  }
}
