package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * AbstractClickableNode (1.5 to 1.9) and DraggableNode (from 1.5): the node is a Modifier.Node.
 */
public class ComposeNodeTransformation_1_5 extends ComposeNodeTransformation {

    public ComposeNodeTransformation_1_5() {
        super("com/dynatrace/android/compose/PointerEventComposeCallback_1_5", "androidx/compose/ui/Modifier$Node");
    }
}
