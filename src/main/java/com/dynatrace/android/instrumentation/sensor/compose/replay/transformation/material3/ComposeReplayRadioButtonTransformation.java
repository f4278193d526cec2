/*
 * Adds a compound radio modifier to each Modifier local that a radio button method initialises
 * from Modifier.Companion. The scan looks for GETSTATIC Modifier.Companion followed directly by
 * ASTORE and inserts code between the two. That code builds a DTCompoundRadioModifier and calls
 * then on the Companion, so the local gets the combined modifier. The animation duration passed in
 * depends on the Material3 version resolved in the constructor.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial3;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial3Version;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeReplayRadioButtonTransformation implements MethodTransformation {

    private final String composePackage;
    private final ComposeMaterial3Version composeMaterial3Version;

    public ComposeReplayRadioButtonTransformation(ClassResolver classResolver) {
        composePackage = ComposeUi.getVersionPackage(classResolver);
        composeMaterial3Version = ComposeMaterial3.getVersion(classResolver);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;
        // size() is read again on each pass, so the bound grows with insertions; stopping one
        // short keeps get(insIndex + 1) in range. After a splice the ASTORE no longer directly
        // follows the GETSTATIC, so each site is rewritten once, while other matching pairs later
        // in the method are still found.
        for (int insIndex = 0; insIndex < instructions.size() - 1; insIndex++) {
            AbstractInsnNode insNode = instructions.get(insIndex);
            AbstractInsnNode nextInsNode = instructions.get(insIndex + 1);
            if (isGetStaticModifierCompanionNode(insNode) && isStoreNode(nextInsNode)) {
                InsnList list = new InsnList();
                addCustomModifier(list);
                // Stack trace: Companion becomes Companion, radio, radio, 3, duration; the
                // constructor leaves Companion, radio; then leaves one Modifier for the following
                // ASTORE.
                instructions.insert(insNode, list);
            }
        }
    }

    /**
     * Matches the field read by owner and name only; the field descriptor isn't checked.
     */
    private boolean isGetStaticModifierCompanionNode(AbstractInsnNode insNode) {
        return insNode instanceof FieldInsnNode
                && insNode.getOpcode() == Opcodes.GETSTATIC
                && ((FieldInsnNode) insNode).owner.equals("androidx/compose/ui/Modifier")
                && ((FieldInsnNode) insNode).name.equals("Companion");
    }

    private boolean isStoreNode(AbstractInsnNode insNode) {
        return insNode instanceof VarInsnNode && insNode.getOpcode() == Opcodes.ASTORE;
    }

    private void addCustomModifier(InsnList list) {
        String dtCompoundRadioModifier = composePackage + "/model/DTCompoundRadioModifier";
        list.add(new TypeInsnNode(Opcodes.NEW, dtCompoundRadioModifier));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new LdcInsnNode(3));
        // V1_4 passes the literal 100; every other version reads
        // RadioButtonKt.RadioAnimationDuration when the instrumented code runs.
        if (composeMaterial3Version == ComposeMaterial3Version.V1_4) {
            list.add(new LdcInsnNode(100)); // radio animation duration for Material3 1.4
        } else {
            list.add(new FieldInsnNode(Opcodes.GETSTATIC, "androidx/compose/material3/RadioButtonKt", "RadioAnimationDuration", "I"));
        }
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, dtCompoundRadioModifier, "<init>", "(II)V", false));

        list.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "androidx/compose/ui/Modifier", "then", "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;", true));
    }
}
