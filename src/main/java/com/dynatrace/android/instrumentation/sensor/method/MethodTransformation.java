package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites the body of a method. startParameterIndex is the local slot of the first parameter: 0
 * for a static method, 1 otherwise.
 */
@FunctionalInterface
public interface MethodTransformation {

    void transformMethod(MethodNode methodNode, int startParameterIndex);
}
