package com.dynatrace.tools.android.transformation;

import com.dynatrace.tools.android.InstrumentationException;

/**
 * Decides what becomes of one class file of the build: the returned bytes are written to the
 * output.
 */
public interface BuildHandler {

    byte[] handleClass(String className, byte[] classBytes) throws InstrumentationException;
}
