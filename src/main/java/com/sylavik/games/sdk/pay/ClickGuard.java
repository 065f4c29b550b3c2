/*
 * Compares each click only with the last one recorded, across all views. A click on another id
 * restarts the window, and reset clears it so the next click is never counted as fast.
 */
package com.sylavik.games.sdk.pay;

/**
 * Ignores a second click on the same view within half a second.
 */
public class ClickGuard {
    private static int lastId;
    private static long lastTime;

    public static synchronized boolean isFastClick(int id) {
        long now = System.currentTimeMillis();
        // For example, id 5 at 1000 ms and again at 1400 ms is fast; the second click at 1500 ms
        // would not be.
        boolean fast = id == lastId && now - lastTime < 500;
        lastId = id;
        lastTime = now;
        return fast;
    }

    public static synchronized void reset() {
        lastId = 0;
        lastTime = 0;
    }
}
