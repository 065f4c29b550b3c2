/*
 * Receives an OAID lookup's outcome: the identifier, and whether it was actually read.
 */
package com.reyun.tracking.oaid;

public interface OaidCallback {
    void onResult(String oaid, boolean success);
}
