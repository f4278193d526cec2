package com.dynatrace.android.instrumentation.transform.compose;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * A Compose method transformation that says itself which classes and methods it rewrites.
 */
public interface ComposeTransformation extends MethodTransformation {

    boolean matchClass(ClassInfo classInfo);

    boolean matchMethod(String methodName, String desc);
}
