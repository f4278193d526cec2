/*
 * Wraps the object built from the toggleable lambda class in a WrappingToggleableComposeCallback
 * at the point of construction. A NEW and DUP of the callback go before the lambda's NEW. After
 * the lambda's constructor, a callback constructor call takes the lambda, slot 6 and slot 1,
 * leaving the callback in the lambda's place on the stack. It works like the checkbox rewrite, but
 * with a fixed class pair and different local slots.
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
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeToggleTransformation implements MethodTransformation {

    /**
     * Must match both the NEW operand and the constructor owner, so that both inserts wrap the
     * same object.
     */
    private static final String INSTRUMENTED_CLASS_INSTRUCTION = "androidx/compose/foundation/selection/ToggleableKt$toggleable$4$1";
    private static final String CHECKBOX_CALLBACK = "com/dynatrace/android/compose/WrappingToggleableComposeCallback";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {

        InsnList instructions = methodNode.instructions;
        Iterator<AbstractInsnNode> iter = instructions.iterator();
        while (iter.hasNext()) {
            AbstractInsnNode abstractInsnNode = iter.next();
            // box
            if (abstractInsnNode instanceof TypeInsnNode && abstractInsnNode.getOpcode() == Opcodes.NEW) {
                TypeInsnNode typeInsnNode = (TypeInsnNode) abstractInsnNode;
                if (typeInsnNode.desc.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                    // Inserted before the lambda's NEW so that the callback's two uninitialized
                    // copies sit beneath the lambda on the stack.
                    InsnList insnListToAdd = new InsnList();
                    insnListToAdd.add(new TypeInsnNode(Opcodes.NEW, CHECKBOX_CALLBACK));
                    insnListToAdd.add(new InsnNode(Opcodes.DUP));
                    instructions.insertBefore(abstractInsnNode, insnListToAdd);
                }
            }
            // constructor
            if (abstractInsnNode instanceof MethodInsnNode && abstractInsnNode.getOpcode() == Opcodes.INVOKESPECIAL) {
                MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;
                if (methodInsnNode.name.equals("<init>") && methodInsnNode.owner.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                    InsnList insnListToAdd = new InsnList();
                    // The stack is callback, callback, lambda. Slot 6 is passed as the Function1
                    // and slot 1 as the boolean, so the constructor consumes one copy and leaves
                    // the other.
                    insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, 6));
                    insnListToAdd.add(new VarInsnNode(Opcodes.ILOAD, 1)); // value
                    insnListToAdd.add(new MethodInsnNode(
                            Opcodes.INVOKESPECIAL,
                            CHECKBOX_CALLBACK,
                            "<init>",
                            "(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Z)V"));
                    instructions.insert(abstractInsnNode, insnListToAdd);
                }
            }
        }
    }
}
