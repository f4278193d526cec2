package com.dynatrace.android.instrumentation;

/**
 * Looks up classes of the build by dotted name. Never returns null: a class that can't be found
 * yields a ClassInfo whose isComplete() is false.
 */
public interface ClassResolver {

    ClassInfo resolveClass(String className);
}
