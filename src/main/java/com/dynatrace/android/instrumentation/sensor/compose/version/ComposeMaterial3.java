/*
 * Infers the Material3 version from three marker classes: AnimatedMeasurePolicy means 1.4,
 * otherwise AnalogTimePickerState means 1.3, otherwise AnchoredDragFinishedSignal means 1.2, and
 * none means 1.1.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

public abstract class ComposeMaterial3 {

    private static final String ANALOG_TIMEPICKER_STATE = "androidx.compose.material3.AnalogTimePickerState";
    private static final String ANCHORED_DRAG_FINISHED_SIGNAL = "androidx.compose.material3.AnchoredDragFinishedSignal";
    private static final String ANIMATED_MEASURE_POLICY = "androidx.compose.material3.AnimatedMeasurePolicy";

    public static ComposeMaterial3Version getVersion(ClassResolver classResolver) {
        // All three are resolved up front, even when the first check already decides the result.
        ClassInfo analogTimePickerState = classResolver.resolveClass(ANALOG_TIMEPICKER_STATE);
        ClassInfo anchoredDragFinishedSignal = classResolver.resolveClass(ANCHORED_DRAG_FINISHED_SIGNAL);
        ClassInfo animatedMeasurePolicy = classResolver.resolveClass(ANIMATED_MEASURE_POLICY);

        if (animatedMeasurePolicy.isComplete()) {
            return ComposeMaterial3Version.V1_4;
        } else if (analogTimePickerState.isComplete()) {
            return ComposeMaterial3Version.V1_3;
        } else if (anchoredDragFinishedSignal.isComplete()) {
            return ComposeMaterial3Version.V1_2;
        } else {
            return ComposeMaterial3Version.V1_1;
        }
    }

}
