package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the onClick parameter of Modifier.clickable at method start with a callback that
 * reports the click and then calls the original, so every later read of the slot sees the wrapper.
 * The click label and Role go along for naming the action.
 */
public class ComposeClickTransformation implements MethodTransformation {

    private static final String CLICKABLE_CALLBACK = "com/dynatrace/android/compose/ClickableComposeCallback";

    private final int onClickIndex;
    private final int onClickLabelIndex;
    protected final int roleIndex;

    /**
     * Slots of the static clickable-O2vRcR0: Modifier 0, interaction source 1, indication 2,
     * enabled 3, onClickLabel 4, Role 5, onClick 6.
     */
    public ComposeClickTransformation() {
        this(6, 4, 5);
    }

    /**
     * For the versions whose descriptor puts the same parameters in other slots.
     */
    protected ComposeClickTransformation(int onClickIndex, int onClickLabelIndex, int roleIndex) {
        this.onClickIndex = onClickIndex;
        this.onClickLabelIndex = onClickLabelIndex;
        this.roleIndex = roleIndex;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, this::addInstructions);
    }

    protected void addInstructions(InsnList instructions) {
        wrapClick(instructions, onClickIndex, onClickLabelIndex, roleIndex);
    }

    /**
     * slot = new ClickableComposeCallback(slot, label, role); the stack is left as found.
     */
    protected static void wrapClick(InsnList instructions, int callbackIndex, int labelIndex, int roleIndex) {
        instructions.add(new TypeInsnNode(Opcodes.NEW, CLICKABLE_CALLBACK));
        instructions.add(new InsnNode(Opcodes.DUP));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, callbackIndex));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, labelIndex));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, roleIndex));
        instructions.add(new MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                CLICKABLE_CALLBACK,
                "<init>",
                "(Lkotlin/jvm/functions/Function0;Ljava/lang/String;Landroidx/compose/ui/semantics/Role;)V",
                false));
        instructions.add(new VarInsnNode(Opcodes.ASTORE, callbackIndex));
    }
}
