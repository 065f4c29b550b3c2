/*
 * Builds a request signature as the lower-case hex MD5 of the key-sorted query string, with the
 * sign key appended directly after it.
 */
package com.sylavik.games.sdk.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SignUtils {
    /**
     * MD5 (lower-case hex) of the parameters sorted by key as "k=v" joined with "&", followed by
     * the sign key.
     */
    public static String sign(Map<String, String> params, String key) {
        // The TreeMap copy removes any dependence on the caller's map order: {b=2, a=1} with key
        // "k" hashes "a=1&b=2k".
        String text = PayUtils.buildQuery(new TreeMap<>(params)) + key;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, so the result is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
