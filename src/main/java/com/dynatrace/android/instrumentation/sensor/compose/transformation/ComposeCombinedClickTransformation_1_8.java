package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * combinedClickable-auXiCPI of 1.8 adds hapticFeedbackEnabled in slot 9, which moves onClick to 10.
 */
public class ComposeCombinedClickTransformation_1_8 extends ComposeCombinedClickTransformation {

    public ComposeCombinedClickTransformation_1_8() {
        super(10, 4, 5, 7, 6);
    }
}
