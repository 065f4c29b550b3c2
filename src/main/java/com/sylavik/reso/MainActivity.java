/*
 * Starts SDK init when the activity is created and asks for account login only after init reports
 * success; a failure is only logged. Activity results, back presses and destruction go to the SDK,
 * and the system back action runs only when the SDK reports it did not handle the press.
 */
package com.sylavik.reso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sylavik.games.sdk.UJoySDK;
import com.sylavik.games.sdk.UjoyInitCallback;

/**
 * The game's activity: it starts the SDK and logs in. The game's own screens are not here.
 */
public class MainActivity extends Activity {
  public static final String APP_KEY = "reso";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UJoySDK.initSdk(this, APP_KEY, new UjoyInitCallback() {
      @Override
      public void onInitSuccess() {
        UJoySDK.accountLogin(MainActivity.this);
      }

      @Override
      public void onInitFail(String msg) {
        Log.e("Reso", "init failed: " + msg);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    UJoySDK.onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    if (!UJoySDK.handleBackPressed(this)) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    // The SDK is told before super.onDestroy, while the activity is still alive.
    UJoySDK.onDestroy(this);
    super.onDestroy();
  }
}
