/*
 * Rewrites a ModalDrawer method so that each instance of the lambda class DrawerKt$ModalDrawer$1
 * is replaced on the operand stack by a WrappingModalDrawerComposeCallback, which takes the lambda
 * and local 2. transformMethod inserts a NEW/DUP of the callback before every allocation of the
 * lambda, and the callback's constructor call after every lambda constructor. The two insertions
 * must pair up for the stack to balance.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Transform ModalDrawer to capture the required drawer callbacks for Compose Replay. */
public class ComposeReplayModalDrawerTransformation implements MethodTransformation {

    /**
     * Unlike the bottom drawer class name, this one does not vary with the material version.
     */
    private static final String INSTRUMENTED_CLASS_INSTRUCTION = "androidx/compose/material/DrawerKt$ModalDrawer$1";

    private final String modalDrawerCallback;

    public ComposeReplayModalDrawerTransformation(ClassResolver classResolver) {
        final String versionPackage = ComposeUi.getVersionPackage(classResolver);
        this.modalDrawerCallback = versionPackage + "/callback/material/WrappingModalDrawerComposeCallback";
    }

    @Override
    public void transformMethod(MethodNode mn, int startParameterIndex) {
        InsnList instructions = mn.instructions;
        // A node can match at most one of the two tests, so toInsert is filled by only one branch
        // per node.
        for (AbstractInsnNode ins : instructions) {
            InsnList toInsert = new InsnList();
            if (ins instanceof TypeInsnNode
                    && ins.getOpcode() == Opcodes.NEW
                    && ((TypeInsnNode) ins).desc.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                // Add callback before the lambda is created.
                toInsert.add(new TypeInsnNode(Opcodes.NEW, modalDrawerCallback));
                toInsert.add(new InsnNode(Opcodes.DUP));
                // Inserted before the lambda's NEW, so once the lambda's constructor has run the
                // stack reads wrapper, wrapper, lambda.
                instructions.insertBefore(ins, toInsert);
            }

            if (ins instanceof MethodInsnNode
                    && ins.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) ins).name.equals("<init>")
                    && ((MethodInsnNode) ins).owner.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                // Wrap the created lambda in the callback.
                toInsert.add(new VarInsnNode(Opcodes.ALOAD, 2));
                // Consumes wrapper, lambda and local 2, which must hold the DrawerState the
                // descriptor declares, and leaves the initialized wrapper where the lambda would
                // have been.
                toInsert.add(new MethodInsnNode(
                        Opcodes.INVOKESPECIAL,
                        modalDrawerCallback,
                        "<init>",
                        "(Lkotlin/jvm/functions/Function3;Landroidx/compose/material/DrawerState;)V"));
                instructions.insert(ins, toInsert);
            }
        }
    }
}
