/*
 * Checks that with the default configuration a call to HttpClient.execute(HttpHost, HttpRequest)
 * in app code is rerouted to a static agent callback.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;

import org.junit.jupiter.api.Test;

class HttpClientTransformerFactoryTest {

    @Test
    void reroutesExecute() throws Exception {
        String app = Classes.text(Classes.instrument(Classes.configuration(), Classes.compile(
                "package app; import org.apache.http.*; import org.apache.http.client.HttpClient;"
                        + " public class Get { HttpResponse get(HttpClient c, HttpHost h, HttpRequest r) throws java.io.IOException {"
                        + " return c.execute(h, r); } }"
        )).get("app.Get"));

        // The callback takes the former receiver as its first argument, so the interface call
        // becomes a static one with HttpClient prepended to the descriptor. No INVOKEINTERFACE may
        // remain anywhere in the class.
        assertTrue(app.contains("INVOKESTATIC com/dynatrace/android/callback/HttpClientCallback.execute (Lorg/apache/http/client/"
                + "HttpClient;Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/HttpResponse;")
                && !app.contains("INVOKEINTERFACE"), app);
    }
}
