package com.dynatrace.android.instrumentation.filter;

/**
 * Decides from a dotted class name whether a class is excluded from instrumentation (true:
 * excluded).
 */
@FunctionalInterface
public interface ClassLevelFilter {

    boolean filter(String className);
}
