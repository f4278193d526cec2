package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.tools.android.InstrumentationException;

/**
 * Used when a variant is instrumented: every class file goes through the Instrumentor, which
 * returns the same bytes when it leaves the class alone.
 */
public class InstrumentedBuild implements BuildHandler {

    private final Instrumentor instrumentor;

    public InstrumentedBuild(Instrumentor instrumentor) {
        this.instrumentor = instrumentor;
    }

    @Override
    public byte[] handleClass(String className, byte[] classBytes) throws InstrumentationException {
        try {
            return instrumentor.instrument(className, classBytes);
        } catch (ClassNotFoundException e) {
            throw new InstrumentationException("Unable to instrument class " + className, e);
        }
    }
}
