/*
 * Checks that init ends with the login view shown, then draws the window into a bitmap and saves
 * it as target/start.png. Native graphics mode makes the drawing produce real pixels. The save
 * fails if the working directory has no target folder.
 */
package com.sylavik.reso;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sylavik.games.sdk.UJoySDK;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The host starts the app: init asks the backend for the SDK config, then the login view shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends SdkTest {
  @Test
  public void startShowsLoginViewAfterInit() throws Exception {
    MainActivity activity = startMain();
    assertNotNull(loginView(activity));
    assertTrue(UJoySDK.isSdkViewShown());
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("On screen: the login view over MainActivity; picture in target/start.png");
  }
}
