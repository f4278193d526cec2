package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * combinedClickable-hoGz1lA$default of 1.9 and 1.10: Modifier 0, enabled 1, onClickLabel 2, Role 3,
 * onLongClickLabel 4, onLongClick 5, onDoubleClick 6, hapticFeedbackEnabled 7, interaction source
 * 8, onClick 9, then the default mask and marker.
 */
public class ComposeCombinedClickTransformation_1_9 extends ComposeCombinedClickTransformation {

    public ComposeCombinedClickTransformation_1_9() {
        super(9, 2, 3, 5, 4);
    }
}
