package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * clickable-oSLSa3U$default of 1.9 and 1.10: Modifier 0, enabled 1, onClickLabel 2, Role 3,
 * interaction source 4, onClick 5, then the default mask and marker.
 */
public class ComposeClickTransformation_1_9 extends ComposeClickTransformation {

    public ComposeClickTransformation_1_9() {
        super(5, 2, 3);
    }
}
