/*
 * Tests SDK init, the choice of device id and the OAID fetch through a content provider. Each test
 * sets secure settings, a private static field or a fake provider, then collects callback results
 * in heard.
 */
package com.sylavik.reso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import com.reyun.tracking.oaid.OaidFetcher;
import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.UJoySDK;
import com.sylavik.games.sdk.UjoyInitCallback;
import com.sylavik.games.sdk.pay.AppContext;
import com.sylavik.games.sdk.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** Init, the device id and the OAID fetch. */
public class FoundationTest extends SdkTest {
  final Application app = RuntimeEnvironment.getApplication();
  final List<String> heard = new ArrayList<>();

  UjoyInitCallback initCallback() {
    return new UjoyInitCallback() {
      public void onInitSuccess() { heard.add("ok"); }
      public void onInitFail(String msg) { heard.add(msg); }
    };
  }

  @Test
  public void initFailsWithoutSignKeyAndKeepsTheGivenDeviceId() {
    MainActivity activity = startMain();
    Settings.Secure.putString(app.getContentResolver(), "android_id", "aid-7");
    // initSdk with an empty device id stores the ANDROID_ID set above; a non-empty id is stored as
    // given.
    UJoySDK.initSdk(activity, "k", "", initCallback());
    assertEquals("aid-7", AppContext.getInstance().deviceId);
    UJoySDK.initSdk(activity, "k", "dev-1", initCallback());
    assertEquals("dev-1", AppContext.getInstance().deviceId);
    waitUntil(() -> heard.size() == 2);
    assertEquals("ok", heard.get(0));

    // Removing the sign key from the app's meta-data and creating the SDK again leaves it
    // uninitialized, and init then fails with the missing-parameter message.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.remove("ujoy_sign_key");
    UJoySDK.create(app);
    assertFalse(UJoySDK.sdkInitialized);
    UJoySDK.initSdk(activity, "k", initCallback());
    assertEquals(app.getString(R.string.ujoy_string_init_fail_param_miss), heard.get(2));
  }

  @Test
  public void deviceIdFallsBackToAndroidIdThenOaidThenAStoredRandomId() throws Exception {
    // Sets the private fallbackId directly through reflection.
    Field fallback = AppContext.class.getDeclaredField("fallbackId");
    fallback.setAccessible(true);
    fallback.set(null, "oaid-1");
    // Clearing the cached id before each call forces the id to be chosen again.
    AppContext.setCachedDeviceId("");
    Settings.Secure.putString(app.getContentResolver(), "android_id", "aid-7");
    UJoySDK.getDeviceId(app, heard::add);
    waitUntil(() -> heard.size() == 1);
    AppContext.setCachedDeviceId("");
    // With ANDROID_ID null the fallback id is used; once that is empty too, a random id is made
    // and stored under key_self_adid.
    Settings.Secure.putString(app.getContentResolver(), "android_id", null);
    UJoySDK.getDeviceId(app, heard::add);
    waitUntil(() -> heard.size() == 2);
    AppContext.setCachedDeviceId("");
    fallback.set(null, "");
    UJoySDK.getDeviceId(app, heard::add);
    waitUntil(() -> heard.size() == 3);
    // The cache is not cleared before this call, so it returns the same stored 16-character id.
    UJoySDK.getDeviceId(app, heard::add);
    String stored = PrefUtils.getString(app, "key_self_adid");
    assertEquals(List.of("aid-7", "oaid-1", stored, stored), heard);
    assertEquals(16, stored.length());
  }

  public static class IdProvider extends ContentProvider {
    /**
     * Milliseconds the query sleeps before it answers, set by each step of the test.
     */
    static long delay;

    /**
     * Answers every query with one row holding "oaid-42" in a value column; an interrupt returns
     * null instead.
     */
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        return null;
      }
      MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
      cursor.addRow(new Object[] {"oaid-42"});
      return cursor;
    }

    public boolean onCreate() { return true; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues v) { return null; }
    public int delete(Uri uri, String s, String[] a) { return 0; }
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void oaidFromTheDeviceProviderOrUnknownOnceAfterTheTimeout() throws Exception {
    UJoySDK.create(app);
    // With no provider registered, idling the main looper for 4 seconds leaves the fallback id
    // empty.
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    assertEquals("", AppContext.getFallbackId());

    // Registers the fake provider under the authority that the OAID fetch queries.
    Robolectric.setupContentProvider(IdProvider.class, "com.vivo.vms.IdProvider");
    IdProvider.delay = 0;
    UJoySDK.create(app);
    waitUntil(() -> AppContext.getFallbackId().equals("oaid-42"));

    IdProvider.delay = 300;
    // A 100 ms timeout against a provider that takes 300 ms: the callback gets "unknown" with ok
    // false.
    new OaidFetcher().start(app, 100, (oaid, ok) -> heard.add(oaid + ok));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // Sleeping past the provider's reply and idling again confirms that the late answer does not
    // arrive as a second callback.
    Thread.sleep(500);
    ShadowLooper.idleMainLooper();
    assertEquals(List.of("unknownfalse"), heard);
  }
}
