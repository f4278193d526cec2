/*
 * At method entry, wraps the callback in slot 6 in a tri-state toggleable callback built with the
 * ToggleableState from slot 1, unless slot 6 already holds a ToggleableDataProvider. The
 * constructor only chooses the simple name of the callback class by Compose UI version. The
 * package prefix is added where the instructions are built.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeTriToggleTransformation implements MethodTransformation {

    /**
     * Simple class name only; V1_7 and V1_8 use the _1_7 class, and every other version uses the
     * plain one.
     */
    private final String triToggleableComposeCallback;

    public ComposeTriToggleTransformation(ComposeUiVersion composeUiVersion) {
        if (composeUiVersion == ComposeUiVersion.V1_7 || composeUiVersion == ComposeUiVersion.V1_8) {
            triToggleableComposeCallback = "TriToggleableComposeCallback_1_7";
        } else {
            triToggleableComposeCallback = "TriToggleableComposeCallback";
        }
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 6)); // onClick
            instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, "com/dynatrace/android/compose/ToggleableDataProvider"));
            // The label is placed after the ASTORE, so the wrapping path and the skip path meet
            // with an empty stack.
            LabelNode label = new LabelNode();
            instructions.add(new JumpInsnNode(Opcodes.IFNE, label)); // already wrapped: skip the wrapping
            instructions.add(new TypeInsnNode(Opcodes.NEW, "com/dynatrace/android/compose/" + triToggleableComposeCallback)); // Wrapped Toggleable Callback
            instructions.add(new InsnNode(Opcodes.DUP));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 6)); // onClick
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 1)); // state
            // Leaves the new wrapper on the stack; the ASTORE below replaces slot 6, so the method
            // body sees the wrapped onClick.
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    "com/dynatrace/android/compose/" + triToggleableComposeCallback,
                    "<init>",
                    "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/state/ToggleableState;)V", false));
            instructions.add(new VarInsnNode(Opcodes.ASTORE, 6));
            instructions.add(label);
        });
    }

}
