/*
 * Prepends code to the matched method that wraps the Function0 in slot 1 in a
 * PullRefreshComposeCallback and writes the wrapper back to slot 1, so the rest of the method sees
 * only the wrapper.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the onRefresh parameter (slot 1) of rememberPullRefreshState at method start with a
 * callback that reports the pull to refresh and then calls the original.
 */
public class ComposePullRefreshTransformation implements MethodTransformation {

    private static final String PULL_REFRESH_CALLBACK = "com/dynatrace/android/compose/PullRefreshComposeCallback";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            instructions.add(new TypeInsnNode(Opcodes.NEW, PULL_REFRESH_CALLBACK));
            // NEW plus DUP leaves two references: the constructor call consumes one along with the
            // argument, and ASTORE stores the other.
            instructions.add(new InsnNode(Opcodes.DUP));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 1)); // onRefresh
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    PULL_REFRESH_CALLBACK,
                    "<init>",
                    "(Lkotlin/jvm/functions/Function0;)V",
                    false));
            // Reusing slot 1 rather than a new local needs no maxLocals change, and the stack ends
            // empty, as it was at method start.
            instructions.add(new VarInsnNode(Opcodes.ASTORE, 1));
        });
    }
}
