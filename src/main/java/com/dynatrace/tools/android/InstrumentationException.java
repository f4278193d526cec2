package com.dynatrace.tools.android;

/**
 * Signals that a transformation run can't instrument the build, e.g. because the instrumentor
 * can't be set up or agent classes are missing from the class path.
 */
public class InstrumentationException extends Exception {

    public InstrumentationException(String message) {
        super(message);
    }

    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }
}
