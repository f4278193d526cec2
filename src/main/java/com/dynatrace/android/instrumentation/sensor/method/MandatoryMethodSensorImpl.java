/*
 * Inherits MethodSensorImpl's name-and-descriptor matching and ordered transformations; its
 * inherited getMethodInfo fulfils MandatoryMethodSensor, which LifecycleSubTransformer needs to
 * add missing overrides.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInfo;

/**
 * MethodSensorImpl for a mandatory method.
 */
public class MandatoryMethodSensorImpl extends MethodSensorImpl implements MandatoryMethodSensor {

    public MandatoryMethodSensorImpl(MethodInfo methodInfo, MethodTransformation... transformations) {
        super(methodInfo, transformations);
    }
}
