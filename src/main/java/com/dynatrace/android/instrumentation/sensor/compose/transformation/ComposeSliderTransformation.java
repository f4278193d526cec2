/*
 * Wraps a slider's value-change and value-finished callbacks by inserting two static remember
 * calls just before the steps check, an ILOAD of slot 5 directly followed by IFLT. The first call
 * builds a value-finished wrapper from slots 1, 2 and 6 and overwrites slot 6. The second builds a
 * value-change wrapper from slot 1 and the new slot 6 and overwrites slot 1, so later code reads
 * the wrapped objects. Subclasses reuse setInstructions with their own call nodes and Composer
 * slot.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.util.Iterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeSliderTransformation implements MethodTransformation {

    /**
     * Pushed as the boolean argument of the value-finished remember call: ICONST_1 when true,
     * ICONST_0 when false.
     */
    private final boolean isSemantics;

    /**
     * Local variable slots in the instrumented method, not parameter positions; setInstructions
     * uses these for every caller, while the Composer slot is passed in.
     */
    private static final int SLIDER_STEPS_INDEX = 5;
    private static final int ON_VALUE_FINISHED_CALLBACK_INDEX = 6;
    private static final int COMPOSER_INDEX = 9;

    public ComposeSliderTransformation(boolean isSemantics){
        this.isSemantics = isSemantics;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        MethodInsnNode rememberOnValueFinishedCallback = new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/dynatrace/android/compose/slider/SliderRememberKt",
                "rememberSliderValueFinishedCallback",
                "(Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;Lkotlin/jvm/functions/Function0;ZLandroidx/compose/runtime/Composer;II)Lcom/dynatrace/android/compose/slider/SliderValueFinishedCallback;",
                false);
        MethodInsnNode rememberOnValueChangeCallback = new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/dynatrace/android/compose/slider/SliderRememberKt",
                "rememberSliderOnValueChangeCallback",
                "(Lkotlin/jvm/functions/Function1;Lcom/dynatrace/android/compose/slider/SliderValueFinishedCallback;Landroidx/compose/runtime/Composer;I)Lcom/dynatrace/android/compose/slider/SliderValueChangedCallback;",
                false);
        setInstructions(methodNode.instructions, COMPOSER_INDEX,rememberOnValueFinishedCallback, rememberOnValueChangeCallback);
    }

    public void setInstructions(
            InsnList instructions,
            int indexOfComposer,
            MethodInsnNode rememberValueFinishedCallback,
            MethodInsnNode rememberOnValueChangeCallback) {

        // Each ILOAD 5 directly followed by IFLT gets its own inserted block; if no such pair is
        // found, the method is left unchanged.
        Iterator<AbstractInsnNode> iter = instructions.iterator();
        while (iter.hasNext()) {
            AbstractInsnNode abstractInsnNode = iter.next();
            if (abstractInsnNode instanceof VarInsnNode) {
                VarInsnNode varInsnNode = (VarInsnNode) abstractInsnNode;
                if (varInsnNode.getOpcode() == Opcodes.ILOAD &&
                        varInsnNode.var == SLIDER_STEPS_INDEX) {
                    AbstractInsnNode nextInstructionNode = varInsnNode.getNext();
                    if (nextInstructionNode != null && nextInstructionNode.getOpcode() == Opcodes.IFLT) {
                        // wrap the value-finished and value-change callbacks before the steps check
                        InsnList insnListToAdd = new InsnList();
                        // Arguments follow the descriptor order: slot 1 as Function1, slot 2 as
                        // Modifier, slot 6 as Function0, the semantics flag, the Composer, then
                        // two int zeros for the trailing int parameters.
                        insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, 2));
                        insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, ON_VALUE_FINISHED_CALLBACK_INDEX));
                        if (isSemantics) {
                            insnListToAdd.add(new InsnNode(Opcodes.ICONST_1));
                        } else {
                            insnListToAdd.add(new InsnNode(Opcodes.ICONST_0));
                        }
                        insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, indexOfComposer));
                        insnListToAdd.add(new InsnNode(Opcodes.ICONST_0));
                        insnListToAdd.add(new InsnNode(Opcodes.ICONST_0));
                        insnListToAdd.add(rememberValueFinishedCallback);
                        insnListToAdd.add(new VarInsnNode(Opcodes.ASTORE, ON_VALUE_FINISHED_CALLBACK_INDEX));
                        // Slot 1 still holds the original Function1 here because it is only
                        // overwritten at the end; the second call takes the wrapper just stored in
                        // slot 6.
                        insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, ON_VALUE_FINISHED_CALLBACK_INDEX));
                        insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, indexOfComposer));
                        insnListToAdd.add(new InsnNode(Opcodes.ICONST_0));
                        insnListToAdd.add(rememberOnValueChangeCallback);
                        insnListToAdd.add(new VarInsnNode(Opcodes.ASTORE, 1));

                        // Inserted before the ILOAD so the IFLT still tests the steps value; both
                        // results are stored, so the stack is left as it was.
                        instructions.insertBefore(abstractInsnNode, insnListToAdd);
                    }
                }
            }
        }
    }
}
