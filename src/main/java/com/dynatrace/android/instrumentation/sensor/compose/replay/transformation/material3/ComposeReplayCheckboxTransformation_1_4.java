/*
 * Rewrites the Material3 checkbox body at one point, just after the first Composer.endDefaults
 * call. The modifier in slot 2 is extended with a compound modifier built from
 * CheckboxKt.SnapAnimationDelay. The onCheckedChange Function1 in slot 1 is then replaced by a
 * wrapping callback that holds the original function and the extended modifier. If the method has
 * no such endDefaults call, it is left unchanged.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeReplayCheckboxTransformation_1_4 implements MethodTransformation {

    private final String composePackage;

    public ComposeReplayCheckboxTransformation_1_4(ClassResolver classResolver) {
        composePackage = ComposeUi.getVersionPackage(classResolver);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {

        InsnList instructions = methodNode.instructions;

        AbstractInsnNode endDefaultsNode = null;
        MethodInsnNode methodIns;
        // Stops at the first endDefaults owned by Composer; any later one is ignored, so the block
        // is spliced in at most once.
        for (AbstractInsnNode ins : instructions) {
            if (!(ins instanceof MethodInsnNode)) {
                continue;
            }

            methodIns = (MethodInsnNode) ins;
            if ("endDefaults".equals(methodIns.name)
                    && "androidx/compose/runtime/Composer".equals(methodIns.owner)) {
                endDefaultsNode = ins;
                break;
            }
        }

        if (endDefaultsNode != null) {
            InsnList combined = new InsnList();

            combined.add(new VarInsnNode(Opcodes.ALOAD, 2)); // chainedModifier
            createCustomModifier(combined);
            combined.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "androidx/compose/ui/Modifier", "then", "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;", true));
            // Stored before the wrapper is built, so the reload of slot 2 below hands the wrapper
            // the extended modifier rather than the original one.
            combined.add(new VarInsnNode(Opcodes.ASTORE, 2));

            String checkboxCallbackWrapper = composePackage + "/callback/WrappingCheckbox_Function1_ComposeCallback";
            combined.add(new TypeInsnNode(Opcodes.NEW, checkboxCallbackWrapper));
            combined.add(new InsnNode(Opcodes.DUP));
            combined.add(new VarInsnNode(Opcodes.ALOAD, 1)); // onCheckedChange
            combined.add(new VarInsnNode(Opcodes.ALOAD, 2)); // modifier

            combined.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    checkboxCallbackWrapper,
                    "<init>",
                    "(Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;)V"
            ));

            // Overwriting slot 1 makes every later read of onCheckedChange in this method get the
            // wrapper instead of the original function.
            combined.add(new VarInsnNode(Opcodes.ASTORE, 1)); // onCheckedChange

            // The block goes after the instruction that follows endDefaults, not directly after
            // the call, so that following instruction still runs first.
            instructions.insert(endDefaultsNode.getNext(), combined);
        }
    }

    /**
     * Pushes a new DTCompoundModifier(1, SnapAnimationDelay) and leaves it on the stack; the
     * caller provides the receiver beneath it and the then call after it.
     */
    private void createCustomModifier(InsnList list) {
        String dtCompoundModifier = composePackage + "/model/DTCompoundModifier";
        list.add(new TypeInsnNode(Opcodes.NEW, dtCompoundModifier));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new LdcInsnNode(1));
        list.add(new FieldInsnNode(Opcodes.GETSTATIC, "androidx/compose/material3/CheckboxKt", "SnapAnimationDelay", "I"));
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, dtCompoundModifier, "<init>", "(II)V", false));
    }
}
