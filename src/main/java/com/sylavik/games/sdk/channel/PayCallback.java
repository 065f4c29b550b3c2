/*
 * Reports how a payment ended: cancelled, failed with a code and a message, or succeeded.
 */
package com.sylavik.games.sdk.channel;

public interface PayCallback {
    void onCancel();

    void onError(int code, String msg);

    void onSuccess();
}
