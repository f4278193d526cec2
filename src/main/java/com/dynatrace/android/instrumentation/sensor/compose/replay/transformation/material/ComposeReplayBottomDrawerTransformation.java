/*
 * Rewrites a BottomDrawer method so that each instance of the drawer's content lambda class is
 * replaced, on the operand stack, by a WrappingBottomDrawerComposeCallback built from it. The
 * constructor picks the lambda class name from the detected material version and the callback
 * class from the compose package. transformMethod then inserts a NEW/DUP of the callback before
 * each allocation of the lambda, and a callback constructor call right after each lambda
 * constructor, so the finished wrapper sits where the lambda would have been.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterialVersion;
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

/** Transform BottomDrawer to capture the required drawer callbacks for Compose Replay. */
public class ComposeReplayBottomDrawerTransformation implements MethodTransformation {

    /**
     * Internal name of the lambda class whose NEW and constructor call are matched; fixed once per
     * transformation instance.
     */
    private final String instrumentedClass;
    private final String drawerCallback;

    public ComposeReplayBottomDrawerTransformation(ClassResolver classResolver) {
        this.instrumentedClass = "androidx/compose/material/DrawerKt$" + getBottomDrawerVersion(classResolver);
        this.drawerCallback = getWrappingBottomDrawerComposeCallback(classResolver);
    }

    private String getWrappingBottomDrawerComposeCallback(ClassResolver classResolver) {
        final String versionPackage = ComposeUi.getVersionPackage(classResolver);
        return versionPackage + "/callback/material/WrappingBottomDrawerComposeCallback";
    }

    private String getBottomDrawerVersion(ClassResolver classResolver) {
        ComposeMaterialVersion version = ComposeMaterial.getVersion(classResolver);
        // Only the suffix varies: V1_4, V1_7, V1_8 and V1_9 give
        // androidx/compose/material/DrawerKt$BottomDrawer$1, and any other version, including one
        // not listed, falls back to DrawerKt$BottomDrawer$2.
        if (version == ComposeMaterialVersion.V1_4
                || version == ComposeMaterialVersion.V1_7
                || version == ComposeMaterialVersion.V1_8
                || version == ComposeMaterialVersion.V1_9) {
            return "BottomDrawer$1";
        }
        return "BottomDrawer$2";
    }

    @Override
    public void transformMethod(MethodNode mn, int startParameterIndex) {
        InsnList instructions = mn.instructions;
        // A node can satisfy at most one of the two tests below, so the fresh toInsert list is
        // filled by only one branch per node.
        for (AbstractInsnNode ins : instructions) {
            InsnList toInsert = new InsnList();
            if (ins instanceof TypeInsnNode
                    && ins.getOpcode() == Opcodes.NEW
                    && ((TypeInsnNode) ins).desc.equals(instrumentedClass)) {
                // Add callback before the lambda is created.
                toInsert.add(new TypeInsnNode(Opcodes.NEW, drawerCallback));
                toInsert.add(new InsnNode(Opcodes.DUP));
                // It goes ahead of the lambda's NEW because a constructor's arguments must lie
                // above its uninitialized receiver; after the lambda's constructor returns, the
                // stack reads wrapper, wrapper, lambda.
                instructions.insertBefore(ins, toInsert);
            }

            if (ins instanceof MethodInsnNode
                    && ins.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) ins).name.equals("<init>")
                    && ((MethodInsnNode) ins).owner.equals(instrumentedClass)) {
                // Wrap the created lambda in the callback.
                toInsert.add(new VarInsnNode(Opcodes.ALOAD, 2));
                // With local 2 pushed, the stack is wrapper, wrapper, lambda, local 2; this call
                // consumes all but the lowest wrapper, which is left for whatever used the lambda
                // next. Local 2 must hold the BottomDrawerState the descriptor declares.
                toInsert.add(new MethodInsnNode(
                        Opcodes.INVOKESPECIAL,
                        drawerCallback,
                        "<init>",
                        "(Lkotlin/jvm/functions/Function3;Landroidx/compose/material/BottomDrawerState;)V"));
                // Both insertions must happen for every matched allocation; doing only one would
                // leave the operand stack unbalanced.
                instructions.insert(ins, toInsert);
            }
        }
    }
}
