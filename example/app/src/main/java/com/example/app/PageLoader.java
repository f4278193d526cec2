/*
 * Fetches a URL and sums up the status code and body size as text, returning any I/O failure as
 * its message instead of throwing.
 */
package com.example.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a page over HttpURLConnection and describes the answer in one line.
 */
final class PageLoader {

    private PageLoader() {
    }

    static String load(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                int code = connection.getResponseCode();
                int length = 0;
                // HttpURLConnection throws IOException here for 4xx and 5xx answers, so those end
                // in the catch below.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream; the bytes are only counted, not
                    // kept.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        length += n;
                    }
                }
                return "HTTP " + code + ", " + length + " bytes";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return e.toString();
        }
    }
}
