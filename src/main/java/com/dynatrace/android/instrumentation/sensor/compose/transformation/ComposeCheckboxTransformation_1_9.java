package com.dynatrace.android.instrumentation.sensor.compose.transformation;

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

/**
 * For 1.9 and 1.10 the onCheckedChange parameter in slot 1 is wrapped at method start, together
 * with the checked value in slot 0, instead of the lambda the older versions build from it. A null
 * onCheckedChange (a checkbox that cannot be clicked) stays null.
 */
public class ComposeCheckboxTransformation_1_9 implements MethodTransformation {

    private static final String CHECKBOX_CALLBACK = "com/dynatrace/android/compose/CheckBoxComposeCallback_1_9";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            LabelNode notClickable = new LabelNode();
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 1)); // onCheckedChange
            instructions.add(new JumpInsnNode(Opcodes.IFNULL, notClickable));
            instructions.add(new TypeInsnNode(Opcodes.NEW, CHECKBOX_CALLBACK));
            instructions.add(new InsnNode(Opcodes.DUP));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 1)); // onCheckedChange
            instructions.add(new VarInsnNode(Opcodes.ILOAD, 0)); // checked
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    CHECKBOX_CALLBACK,
                    "<init>",
                    "(Lkotlin/jvm/functions/Function1;Z)V",
                    false));
            instructions.add(new VarInsnNode(Opcodes.ASTORE, 1));
            instructions.add(notClickable);
        });
    }
}
