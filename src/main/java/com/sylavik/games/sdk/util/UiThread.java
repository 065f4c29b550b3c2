/*
 * Runs tasks either on one shared cached thread pool, which reuses idle threads and grows as
 * needed, or posts them to the main looper for UI work.
 */
package com.sylavik.games.sdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UiThread {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        handler.post(task);
    }
}
