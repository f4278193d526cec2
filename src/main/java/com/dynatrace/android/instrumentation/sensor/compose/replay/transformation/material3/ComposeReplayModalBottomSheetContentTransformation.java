/*
 * Wraps the lambda that ModalBottomSheetContent constructs in a bottom-sheet callback that also
 * holds the SheetState from local slot 6. Three choices follow the Material3 version, each split
 * between V1_4 and every other version: the lambda class matched, the callback class created, and
 * whether the callback constructor takes a Function2 or a Function1. These three must stay in
 * step, or the emitted call names a constructor the chosen class doesn't have. The callback's
 * NEW/DUP goes before the lambda's NEW and its constructor call after the lambda's, so the wrapper
 * replaces the lambda on the operand stack.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial3;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial3Version;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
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

public class ComposeReplayModalBottomSheetContentTransformation implements MethodTransformation {

    private static final String INSTRUMENTED_CLASS_INSTRUCTION =
            "androidx/compose/material3/ModalBottomSheetKt$ModalBottomSheetContent$6$1";

    private static final String INSTRUMENTED_CLASS_INSTRUCTION_1_4 =
            "androidx/compose/material3/ModalBottomSheetKt$ModalBottomSheetContent$7";

    private final ComposeMaterial3Version material3Version;
    private final String modalBottomSheetCallback;

    /**
     * Resolved once per instance; the same version also drives the lambda class and function type
     * picked in transformMethod.
     */
    public ComposeReplayModalBottomSheetContentTransformation(ClassResolver classResolver) {
        material3Version = ComposeMaterial3.getVersion(classResolver);
        modalBottomSheetCallback = (ComposeUi.getVersionPackage(classResolver) +
                (material3Version == ComposeMaterial3Version.V1_4
                        ? "/callback/material3/WrappingModalBottomSheetComposeCallback_1_4"
                        : "/callback/material3/WrappingModalBottomSheetComposeCallback")
        );
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {

        String instrumentedClass = material3Version == ComposeMaterial3Version.V1_4
                ? INSTRUMENTED_CLASS_INSTRUCTION_1_4
                : INSTRUMENTED_CLASS_INSTRUCTION;

        // Becomes the first parameter type in the callback constructor descriptor, e.g. V1_4 gives
        // (Lkotlin/jvm/functions/Function2;Landroidx/compose/material3/SheetState;)V.
        String functionType = material3Version == ComposeMaterial3Version.V1_4
                ? "Lkotlin/jvm/functions/Function2;"
                : "Lkotlin/jvm/functions/Function1;";

        AbstractInsnNode insn;
        InsnList instructions = methodNode.instructions;
        for (Iterator<AbstractInsnNode> iterator = instructions.iterator(); iterator.hasNext();) {
            insn = iterator.next();

            InsnList list = new InsnList();
            // Placing the callback's NEW and DUP ahead of the lambda's NEW means that, once the
            // lambda is built, the stack reads callback, callback, lambda.
            if ((insn instanceof TypeInsnNode) && insn.getOpcode() == Opcodes.NEW && (((TypeInsnNode) insn).desc.equals(instrumentedClass))) {

                list.add(new TypeInsnNode(Opcodes.NEW, modalBottomSheetCallback));
                list.add(new InsnNode(Opcodes.DUP));
                instructions.insertBefore(insn, list);
            }
            if ((insn instanceof MethodInsnNode) && insn.getOpcode() == Opcodes.INVOKESPECIAL
                    && (((MethodInsnNode) insn).name.equals("<init>")) && (((MethodInsnNode) insn).owner.equals(instrumentedClass))) {
                // With the sheet state pushed, the constructor takes one callback reference, the
                // lambda and the state, leaving a single callback where the lambda was.
                list.add(new VarInsnNode(Opcodes.ALOAD, 6)); // sheetState
                list.add(new MethodInsnNode(
                        Opcodes.INVOKESPECIAL,
                        modalBottomSheetCallback,
                        "<init>",
                        "(" + functionType + "Landroidx/compose/material3/SheetState;)V"
                ));

                instructions.insert(insn, list);
            }
        }
    }
}
