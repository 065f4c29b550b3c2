/*
 * Sets each activity's content from its subclass's layout id. It records in AppContext whether an
 * SDK activity is in the foreground: true on resume, false on pause.
 */
package com.sylavik.games.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.sylavik.games.sdk.pay.AppContext;

public abstract class BaseActivity extends Activity {
  public abstract int getLayoutId();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayoutId());
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppContext.setActivityShowing(true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AppContext.setActivityShowing(false);
  }
}
