/*
 * Rewrites a method's bytecode so that the object built from one lambda class is wrapped in a
 * callback object at the point where it is created. A NEW and DUP of the callback class go before
 * the lambda's NEW. After the lambda's constructor call, a second constructor call takes the
 * finished lambda plus two locals and leaves the callback on the stack where the lambda was. The
 * constructor picks the lambda and callback class pair from the Compose UI version.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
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

public class ComposeCheckboxTransformation implements MethodTransformation {

    /**
     * Internal name matched against both the NEW operand and the constructor owner; the same class
     * must match both so that the inserts before and after pair up on one object.
     */
    private final String instrumentedClassInstruction;
    private final String checkBoxCallback;

    public ComposeCheckboxTransformation(ComposeUiVersion composeUiVersion) {
        // V1_7 and V1_8 share one lambda and callback pair; every other version, including null,
        // takes the else branch.
        if (composeUiVersion == ComposeUiVersion.V1_7 || composeUiVersion == ComposeUiVersion.V1_8) {
            instrumentedClassInstruction = "androidx/compose/material/CheckboxKt$Checkbox$1$1";
            checkBoxCallback = "com/dynatrace/android/compose/CheckBoxComposeCallback_1_7";
        } else {
            instrumentedClassInstruction = "androidx/compose/material/CheckboxKt$Checkbox$2$1";
            checkBoxCallback = "com/dynatrace/android/compose/WrappingToggleableComposeCallback";
        }
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {

        InsnList instructions = methodNode.instructions;
        Iterator<AbstractInsnNode> iter = instructions.iterator();
        while (iter.hasNext()) {
            AbstractInsnNode abstractInsnNode = iter.next();
            InsnList insnListToAdd = new InsnList();

            // box
            if (abstractInsnNode instanceof TypeInsnNode && abstractInsnNode.getOpcode() == Opcodes.NEW) {
                TypeInsnNode typeInsnNode = (TypeInsnNode) abstractInsnNode;
                if (typeInsnNode.desc.equals(instrumentedClassInstruction)) {
                    insnListToAdd.add(new TypeInsnNode(Opcodes.NEW, checkBoxCallback));
                    insnListToAdd.add(new InsnNode(Opcodes.DUP));
                    instructions.insertBefore(abstractInsnNode, insnListToAdd);
                }
            }

            // constructor

            if (abstractInsnNode instanceof MethodInsnNode && abstractInsnNode.getOpcode() == Opcodes.INVOKESPECIAL) {
                MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;
                if (methodInsnNode.name.equals("<init>") && methodInsnNode.owner.equals(instrumentedClassInstruction)) {
                    // The stack here is callback, callback, lambda. These loads add slot 1 as the
                    // Function1 and slot 0 as the boolean, so the constructor consumes one
                    // callback copy and three arguments, leaving the other copy in the lambda's
                    // place.
                    insnListToAdd.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    insnListToAdd.add(new VarInsnNode(Opcodes.ILOAD, 0));
                    insnListToAdd.add(new MethodInsnNode(
                            Opcodes.INVOKESPECIAL,
                            checkBoxCallback,
                            "<init>",
                            "(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Z)V"));
                    instructions.insert(abstractInsnNode, insnListToAdd);
                }
            }
        }
    }

}
