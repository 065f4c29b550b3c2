package com.sylavik.reso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sylavik.games.sdk.UJoySDK;
import com.sylavik.games.sdk.UjoyInitCallback;
import com.sylavik.games.sdk.pay.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The host starts the app: init asks the backend for the SDK config, then the login view shows. */
public class StartTest extends SdkTest {
  @Test
  public void startShowsLoginViewAfterInit() {
    MainActivity activity = startMain();
    assertNotNull(loginView(activity));
    assertTrue(UJoySDK.isSdkViewShown());
    System.out.println("On screen after start: " + loginView(activity).getClass().getSimpleName()
        + " over " + activity.getClass().getSimpleName() + ", server " + AppContext.getInstance().channel);
  }
}
