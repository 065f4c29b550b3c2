/*
 * Reports the end of a payment with a code, a message and the order id.
 */
package com.sylavik.games.sdk;

public interface UJoyPayCallback {
  void payFinish(int code, String msg, String orderId);
}
