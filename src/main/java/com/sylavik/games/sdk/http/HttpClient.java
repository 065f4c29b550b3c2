/*
 * Sends one form-encoded POST, with optional extra headers and 15-second connect and read
 * timeouts, and returns the status code and body text as an HttpResponse.
 */
package com.sylavik.games.sdk.http;

import com.sylavik.games.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient {

    // Never throws: a failed connection answers code -1 with an empty body.
    public static HttpResponse post(String url, String body, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type entry in headers replaces it.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // The body is written as UTF-8. body must be non-null: getBytes on null throws a
            // NullPointerException, which the IOException handler below does not catch.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Replies of 400 and above are read from the error stream, which can be null. Such a
            // reply then returns its real code with an empty body.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] b = new byte[4096];
                    // Reads until read returns -1 at end of stream. The bytes are decoded as UTF-8
                    // below, whatever charset the reply names.
                    for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
                }
            }
            return new HttpResponse(code, buf.toString("UTF-8"));
        } catch (IOException e) {
            Logger.error("post " + url + " failed: " + e);
            // No real HTTP reply has code -1, so callers can tell a network failure from a server
            // error.
            return new HttpResponse(-1, "");
        } finally {
            // Runs on both the success path and the failure path, so the connection is released
            // either way.
            if (conn != null) conn.disconnect();
        }
    }
}
