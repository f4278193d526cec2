package com.dynatrace.android.instrumentation.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;

import java.util.List;

/**
 * Sensors that apply to the classes the group matches. For method sensors the matched class is the
 * one being instrumented; for instruction sensors it is the owner of a call.
 */
public interface SensorGroup<T> {

    boolean matchClass(ClassInfo classInfo);

    List<T> getSensors();
}
