package com.dynatrace.tools.android.transformation;

/**
 * Used when a variant is not instrumented: every class file is passed on unchanged.
 */
public class NonInstrumentedBuild implements BuildHandler {

    @Override
    public byte[] handleClass(String className, byte[] classBytes) {
        return classBytes;
    }
}
