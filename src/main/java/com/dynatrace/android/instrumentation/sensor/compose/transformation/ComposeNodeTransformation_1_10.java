package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * AbstractClickableNode of 1.10, reported to the agent callback made for that version.
 */
public class ComposeNodeTransformation_1_10 extends ComposeNodeTransformation {

    public ComposeNodeTransformation_1_10() {
        super("com/dynatrace/android/compose/PointerEventComposeCallback_1_10", "androidx/compose/ui/Modifier$Node");
    }
}
