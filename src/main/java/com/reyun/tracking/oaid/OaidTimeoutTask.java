/*
 * Runnable that, once run, checks whether the owning OaidFetcher has finished; if not, it logs a
 * timeout and passes "unknown" with a false flag to the callback through
 * OaidFetcher.notifyCallback.
 */
package com.reyun.tracking.oaid;

import com.reyun.tracking.log.TrackLog;

class OaidTimeoutTask implements Runnable {

    final OaidFetcher owner;
    final OaidCallback callback;

    OaidTimeoutTask(OaidFetcher owner, OaidCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Falls back to "unknown" unless a result was already delivered.
        if (owner.finished) {
            return;
        }
        TrackLog.d("TrackingIO", "oaid error:get timeOut");
        OaidFetcher.notifyCallback(owner, callback, "unknown", false);
    }
}
