/*
 * Checks that with the default configuration OkHttpClient.newCall in app code is replaced by a
 * static agent callback.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;

import org.junit.jupiter.api.Test;

class OkHttpTransformerFactoryTest {

    @Test
    void reroutesNewCall() throws Exception {
        String app = Classes.text(Classes.instrument(Classes.configuration(), Classes.compile(
                "package app; public class Get { okhttp3.Call get(okhttp3.OkHttpClient c, okhttp3.Request r) { return c.newCall(r); } }"
        )).get("app.Get"));

        // The receiver becomes the first callback argument; with no INVOKEVIRTUAL left, the
        // original newCall is gone.
        assertTrue(app.contains("INVOKESTATIC com/dynatrace/android/callback/OkCallback.newCall "
                + "(Lokhttp3/OkHttpClient;Lokhttp3/Request;)Lokhttp3/Call;") && !app.contains("INVOKEVIRTUAL"), app);
    }
}
