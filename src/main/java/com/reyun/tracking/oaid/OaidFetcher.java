/*
 * Races a content-provider query for the OAID against a timer posted on the main looper. Whichever
 * reaches notifyCallback first wins, and the shared finished flag, checked and set under the
 * fetcher's lock, drops the other. The query runs on its own thread, and only a non-empty value is
 * posted back to the main thread. A failed or empty query is only logged and is left for the
 * timeout to report.
 */
package com.reyun.tracking.oaid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.reyun.tracking.log.TrackLog;

/**
 * Reads the OAID from the device's id provider on a background thread; OaidTimeoutTask reports
 * "unknown" if nothing arrives in time. The callback is told once, on the main thread.
 */
public class OaidFetcher {
    private static final Uri PROVIDER = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");

    /**
     * Set once by notifyCallback and never reset, so a fetcher reports at most one result; a
     * second start on the same fetcher would report nothing.
     */
    volatile boolean finished;

    static void notifyCallback(OaidFetcher owner, OaidCallback callback, String oaid, boolean success) {
        synchronized (owner) {
            if (owner.finished) return;
            owner.finished = true;
        }
        // Called outside the lock, so a slow callback does not hold the fetcher's monitor.
        callback.onResult(oaid, success);
    }

    public void start(Context context, long timeoutMs, OaidCallback callback) {
        // The application context keeps the background thread from holding on to the passed
        // activity.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new OaidTimeoutTask(this, callback), timeoutMs);
        new Thread(() -> {
            String oaid = null;
            try (Cursor c = app.getContentResolver().query(PROVIDER, null, null, null, null)) {
                if (c != null && c.moveToFirst()) oaid = c.getString(c.getColumnIndexOrThrow("value"));
            } catch (Exception e) {
                TrackLog.d("TrackingIO", "oaid provider: " + e);
            }
            if (!TextUtils.isEmpty(oaid)) {
                String id = oaid;
                main.post(() -> notifyCallback(this, callback, id, true));
            }
        }).start();
    }
}
