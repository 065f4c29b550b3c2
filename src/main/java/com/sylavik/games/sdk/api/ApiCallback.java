/*
 * Callback that receives either a typed result or an error with an integer code.
 */
package com.sylavik.games.sdk.api;

public interface ApiCallback<T> {
    void onSuccess(T result);

    void onError(Throwable error, int code);
}
