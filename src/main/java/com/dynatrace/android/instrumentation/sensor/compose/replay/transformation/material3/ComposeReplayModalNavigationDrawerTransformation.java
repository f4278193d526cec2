/*
 * Wraps the lambda that ModalNavigationDrawer builds in a drawer callback that also receives the
 * DrawerState from local slot 2. The callback's NEW and DUP go before each NEW of the lambda
 * class. After the lambda's constructor, the code pushes the drawer state and calls the callback
 * constructor, which takes the lambda as a Function0, so the callback stands in for the lambda on
 * the operand stack.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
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

public class ComposeReplayModalNavigationDrawerTransformation implements MethodTransformation {

    private static final String INSTRUMENTED_CLASS_INSTRUCTION =
            "androidx/compose/material3/NavigationDrawerKt$ModalNavigationDrawer$2$3$1";

    private final String modalNavigationDrawerCallback;

    /**
     * Only the package prefix depends on the resolved Compose UI version; the lambda class matched
     * is the same for every version.
     */
    public ComposeReplayModalNavigationDrawerTransformation(ClassResolver classResolver) {
        modalNavigationDrawerCallback = (ComposeUi.getVersionPackage(classResolver) +
                "/callback/material3/WrappingModalNavigationDrawerComposeCallback"
        );
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        AbstractInsnNode insn;
        InsnList instructions = methodNode.instructions;
        for (Iterator<AbstractInsnNode> iterator = instructions.iterator(); iterator.hasNext();) {
            insn = iterator.next();
            // A new list is made for each instruction and is spliced in only when one of the two
            // tests below matches.
            InsnList list = new InsnList();
            if ((insn instanceof TypeInsnNode)
                    && insn.getOpcode() == Opcodes.NEW
                    && (((TypeInsnNode) insn).desc.equals(INSTRUMENTED_CLASS_INSTRUCTION))) {
                list.add(new TypeInsnNode(Opcodes.NEW, modalNavigationDrawerCallback));
                list.add(new InsnNode(Opcodes.DUP));
                // insertBefore puts the pair ahead of the lambda's NEW, leaving callback, callback
                // beneath the lambda while it is being built.
                instructions.insertBefore(insn, list);
            }
            if ((insn instanceof MethodInsnNode)
                    && insn.getOpcode() == Opcodes.INVOKESPECIAL
                    && (((MethodInsnNode) insn).name.equals("<init>"))
                    && (((MethodInsnNode) insn).owner.equals(INSTRUMENTED_CLASS_INSTRUCTION))) {
                list.add(new VarInsnNode(Opcodes.ALOAD, 2)); // drawerState

                list.add(new MethodInsnNode(
                        Opcodes.INVOKESPECIAL,
                        modalNavigationDrawerCallback,
                        "<init>",
                        "(Lkotlin/jvm/functions/Function0;Landroidx/compose/material3/DrawerState;)V"
                ));

                // Inserted after the lambda constructor, so the lambda is complete before the
                // callback consumes it; the added instructions name the callback class, so neither
                // test ever matches them.
                instructions.insert(insn, list);
            }
        }
    }
}
