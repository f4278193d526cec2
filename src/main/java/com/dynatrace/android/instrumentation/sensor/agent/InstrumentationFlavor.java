package com.dynatrace.android.instrumentation.sensor.agent;

/**
 * The kind of app being instrumented: a plain Android app or one built with a cross-platform
 * framework.
 */
public enum InstrumentationFlavor {
    PLAIN,
    FLUTTER,
    CORDOVA,
    REACT_NATIVE
}
