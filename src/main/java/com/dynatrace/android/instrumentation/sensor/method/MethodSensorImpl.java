/*
 * Holds a MethodInfo and a varargs array of transformations. matchMethod compares only name and
 * descriptor, and transformMethod passes the same node and start slot to each transformation in
 * array order.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;

import org.objectweb.asm.tree.MethodNode;

/**
 * Applies its transformations, in order, to the method with the name and descriptor of its
 * MethodInfo.
 */
public class MethodSensorImpl implements MethodSensor {

    private final MethodInfo methodInfo;
    private final MethodTransformation[] transformations;

    public MethodSensorImpl(MethodInfo methodInfo, MethodTransformation... transformations) {
        this.methodInfo = methodInfo;
        this.transformations = transformations;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    @Override
    public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
        // classInfo and isLambda are ignored, so any method of a class the group accepts matches
        // on name and descriptor alone.
        return methodInfo.getName().equals(methodName) && methodInfo.getDesc().equals(desc);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // Each transformation sees the instructions the previous one left behind; an empty array
        // changes nothing.
        for (MethodTransformation transformation : transformations) {
            transformation.transformMethod(methodNode, startParameterIndex);
        }
    }
}
