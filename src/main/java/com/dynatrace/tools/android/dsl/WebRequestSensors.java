/*
 * Keeps one on/off flag per HTTP library sensor. The flags are set through void DSL methods and
 * read through is* getters. hasActiveSensors reports whether at least one of them is on. Equality
 * and hashing compare all three flags.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds the web request sensors DSL flags, one per HTTP library. All are on by default.
 */
public class WebRequestSensors implements Serializable, com.dynatrace.tools.android.api.WebRequestSensors {

    private boolean httpUrlConnection;
    private boolean okHttp;
    private boolean httpClient;

    /**
     * Delegates to the positional constructor with three true values, in the order
     * httpUrlConnection, okHttp, httpClient.
     */
    public WebRequestSensors() {
        this(
                true,
                true,
                true
        );
    }

    /**
     * Copy constructor. All fields are primitives, so the copy is independent of the source.
     */
    WebRequestSensors(WebRequestSensors sensors) {
        // The arguments must keep the positional constructor's order. Because all three are
        // boolean, a swap compiles but mixes up the libraries.
        this(
                sensors.httpUrlConnection,
                sensors.okHttp,
                sensors.httpClient
        );
    }

    WebRequestSensors(boolean httpUrlConnection, boolean okHttp, boolean httpClient) {
        this.httpUrlConnection = httpUrlConnection;
        this.okHttp = okHttp;
        this.httpClient = httpClient;
    }

    public void httpUrlConnection(boolean httpUrlConnection) {
        this.httpUrlConnection = httpUrlConnection;
    }

    public void okHttp(boolean okHttp) {
        this.okHttp = okHttp;
    }

    public void httpClient(boolean httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public boolean isHttpUrlConnection() {
        return httpUrlConnection;
    }

    @Override
    public boolean isOkHttp() {
        return okHttp;
    }

    @Override
    public boolean isHttpClient() {
        return httpClient;
    }

    @Override
    public boolean hasActiveSensors() {
        // This is false only when all three flags are off. For example, calling okHttp(false)
        // alone still leaves httpUrlConnection and httpClient on, so the result is true.
        return httpUrlConnection || okHttp || httpClient;
    }

    @Override
    public int hashCode() {
        return Objects.hash(httpUrlConnection, okHttp, httpClient);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof rejects null and accepts subclasses, which are then compared flag by flag.
        if (!(obj instanceof WebRequestSensors)) {
            return false;
        }
        WebRequestSensors other = (WebRequestSensors) obj;
        return httpUrlConnection == other.httpUrlConnection &&
                okHttp == other.okHttp &&
                httpClient == other.httpClient;
    }

    @Override
    public String toString() {
        return "WebRequestSensors{" +
                "httpUrlConnection=" + httpUrlConnection +
                ", okHttp=" + okHttp +
                ", httpClient=" + httpClient +
                '}';
    }
}
