package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInfo;

/**
 * A method sensor whose method must run in every matched class: where the class doesn't declare
 * it, LifecycleSubTransformer adds an override that calls super, and transforms that.
 */
public interface MandatoryMethodSensor extends MethodSensor {

    MethodInfo getMethodInfo();
}
