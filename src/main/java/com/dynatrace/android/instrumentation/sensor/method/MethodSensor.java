package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.ClassInfo;

/**
 * A method transformation together with the methods it applies to. isLambda is true for the
 * synthetic methods the compiler makes of lambda bodies.
 */
public interface MethodSensor extends MethodTransformation {

    boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda);
}
