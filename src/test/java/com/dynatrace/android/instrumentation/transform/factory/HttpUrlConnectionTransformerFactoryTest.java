/*
 * Checks that with the default configuration getResponseCode on an HTTPS connection is rerouted to
 * a static agent callback.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;

import org.junit.jupiter.api.Test;

class HttpUrlConnectionTransformerFactoryTest {

    @Test
    void reroutesTheResponseCodeCall() throws Exception {
        String app = Classes.text(Classes.instrument(Classes.configuration(), Classes.compile(
                "package app; public class Get { int code(javax.net.ssl.HttpsURLConnection c) throws java.io.IOException {"
                        + " return c.getResponseCode(); } }"
        )).get("app.Get"));

        // The receiver is declared as HttpsURLConnection, but the callback takes its superclass
        // HttpURLConnection. The class's only other call is the constructor's INVOKESPECIAL, so no
        // INVOKEVIRTUAL means the call was replaced.
        assertTrue(app.contains("INVOKESTATIC com/dynatrace/android/callback/Callback.getResponseCode (Ljava/net/HttpURLConnection;)I")
                && !app.contains("INVOKEVIRTUAL"), app);
    }
}
