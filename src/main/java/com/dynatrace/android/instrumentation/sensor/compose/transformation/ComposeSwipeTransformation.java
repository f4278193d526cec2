/*
 * Adds, through TransformerUtils.insertAtMethodExit, a call that passes slot 0 to the
 * SwipeableComposeCallback singleton, together with whether semantics are used.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeSwipeTransformation implements MethodTransformation {
    /**
     * Becomes the boolean argument of enterAction: ICONST_1 when true, ICONST_0 otherwise.
     */
    private final boolean useSemantics;

    public ComposeSwipeTransformation(boolean useSemantics) {
        this.useSemantics = useSemantics;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodExit(methodNode, instructions -> {
            // Pushes the INSTANCE field so enterAction can be called as an instance method; the
            // call returns void, so the sequence adds nothing to the stack and leaves any value
            // beneath it untouched.
            instructions.add(new FieldInsnNode(
                    Opcodes.GETSTATIC, "com/dynatrace/android/compose/SwipeableComposeCallback",
                    "INSTANCE",
                    "Lcom/dynatrace/android/compose/SwipeableComposeCallback;"));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0)); // swipeableState
            if (useSemantics) {
                instructions.add(new InsnNode(Opcodes.ICONST_1));
            } else {
                instructions.add(new InsnNode(Opcodes.ICONST_0));
            }
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/dynatrace/android/compose/SwipeableComposeCallback",
                    "enterAction",
                    "(Landroidx/compose/material/SwipeableState;Z)V", false));
        });
    }
}
