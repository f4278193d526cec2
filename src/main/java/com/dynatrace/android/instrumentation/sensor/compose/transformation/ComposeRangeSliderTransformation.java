/*
 * Reuses the slider rewrite for range sliders, swapping in the range-specific remember functions
 * and reading the Composer from slot 8 instead of 9.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ComposeRangeSliderTransformation extends ComposeSliderTransformation {

    /**
     * Only the Composer slot differs from the parent; the steps slot 5 and value-finished slot 6
     * are still taken from ComposeSliderTransformation.
     */
    private static final int COMPOSER_INDEX = 8;

    public ComposeRangeSliderTransformation(boolean isSemantics) {
        super(isSemantics);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        MethodInsnNode rememberOnValueFinishedCallback = new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/dynatrace/android/compose/slider/SliderRememberKt",
                "rememberRangeSliderValueFinishedCallback",
                "(Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;Lkotlin/jvm/functions/Function0;ZLandroidx/compose/runtime/Composer;II)Lcom/dynatrace/android/compose/slider/RangeSliderValueFinishedCallback;",
                false);
        MethodInsnNode rememberOnValueChangeCallback = new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/dynatrace/android/compose/slider/SliderRememberKt",
                "rememberRangeSliderOnValueChangeCallback",
                "(Lkotlin/jvm/functions/Function1;Lcom/dynatrace/android/compose/slider/RangeSliderValueFinishedCallback;Landroidx/compose/runtime/Composer;I)Lcom/dynatrace/android/compose/slider/RangeSliderValueChangedCallback;",
                false);
        // The value-finished call runs first because its result, stored in slot 6, is the second
        // argument of the value-change call; with slot 8, ALOAD 8 feeds the Composer parameter of
        // both calls.
        setInstructions(methodNode.instructions, COMPOSER_INDEX, rememberOnValueFinishedCallback, rememberOnValueChangeCallback);
    }
}
