/*
 * Wraps a Runnable; run only delegates to the wrapped work, on whatever thread calls it.
 */
package com.sylavik.games.sdk.http;

// A unit of network work run on PurchaseManager's pool.
public class HttpTask implements Runnable {
    private final Runnable work;

    public HttpTask(Runnable work) {
        this.work = work;
    }

    @Override
    public void run() {
        work.run();
    }
}
