package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Reports an action that an accessibility service performs on a semantics node (a click through
 * TalkBack, for example) before performActionHelper runs it: the delegate (slot 0), the virtual
 * view id of the node (slot 1) and the action (slot 2). The delegate's internals differ per Compose
 * version, so each version reports to the agent callback made for it.
 */
public class ComposeAccessibilityNodeTransformation implements MethodTransformation {

    private final String accessibilityCallback;

    public ComposeAccessibilityNodeTransformation() {
        this("com/dynatrace/android/compose/AccessibilityComposeCallback");
    }

    protected ComposeAccessibilityNodeTransformation(String accessibilityCallback) {
        this.accessibilityCallback = accessibilityCallback;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0)); // delegate
            instructions.add(new VarInsnNode(Opcodes.ILOAD, 1)); // virtualViewId
            instructions.add(new VarInsnNode(Opcodes.ILOAD, 2)); // action
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    accessibilityCallback,
                    "onPerformAction",
                    "(Landroidx/compose/ui/platform/AndroidComposeViewAccessibilityDelegateCompat;II)V",
                    false));
        });
    }
}
