/*
 * Rewrites a RadioButton method so that wherever Modifier.Companion is read and stored straight
 * into a local, the stored value becomes Companion.then(new DTCompoundRadioModifier(3,
 * RadioButtonKt.RadioAnimationDuration)). transformMethod scans adjacent pairs of instructions,
 * and addCustomModifier supplies the instructions spliced between the read and the store.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material;

import com.dynatrace.android.instrumentation.ClassResolver;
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

/** Transform RadioButton to capture the required callbacks for Compose Replay. */
public class ComposeReplayRadioButtonTransformation implements MethodTransformation {

    private final String composePackage;

    public ComposeReplayRadioButtonTransformation(ClassResolver classResolver) {
        this.composePackage = ComposeUi.getVersionPackage(classResolver);
    }

    @Override
    public void transformMethod(MethodNode mn, int startParameterIndex) {
        InsnList instructions = mn.instructions;
        // The bound stops one short of the end so the next instruction always exists; an empty or
        // one-node list runs no iterations, and the size is read again on each pass as inserts
        // grow the list.
        for (int insIndex = 0; insIndex < (instructions.size() - 1); insIndex++) {
            AbstractInsnNode ins = instructions.get(insIndex);
            AbstractInsnNode nextInsn = instructions.get(insIndex + 1);
            // A Companion read followed by anything other than an ASTORE, such as a call, is left
            // alone.
            if (isGetStaticModifierCompanionNode(ins) && isStoreNode(nextInsn)) {
                InsnList toInsert = new InsnList();
                addCustomModifier(toInsert);
                // The inserted nodes sit between the read and the store, and none of them is a
                // Companion read, so the same pair is not matched again.
                instructions.insert(ins, toInsert);
            }
        }
    }

    private boolean isGetStaticModifierCompanionNode(AbstractInsnNode node) {
        return node instanceof FieldInsnNode
                && node.getOpcode() == Opcodes.GETSTATIC
                && ((FieldInsnNode) node).owner.equals("androidx/compose/ui/Modifier")
                && ((FieldInsnNode) node).name.equals("Companion");
    }

    private boolean isStoreNode(AbstractInsnNode node) {
        return node instanceof VarInsnNode && node.getOpcode() == Opcodes.ASTORE;
    }

    /**
     * Expects Companion on the stack and leaves a single Modifier in its place for the following
     * ASTORE; the sequence is NEW, DUP, the two int arguments, the constructor, then the then
     * call.
     */
    private void addCustomModifier(InsnList toInsert) {
        String compoundRadioModifier = composePackage + "/model/DTCompoundRadioModifier";
        toInsert.add(new TypeInsnNode(Opcodes.NEW, compoundRadioModifier));
        toInsert.add(new InsnNode(Opcodes.DUP));
        toInsert.add(new LdcInsnNode(3));
        toInsert.add(new FieldInsnNode(
                Opcodes.GETSTATIC, "androidx/compose/material/RadioButtonKt", "RadioAnimationDuration", "I"));
        toInsert.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, compoundRadioModifier, "<init>", "(II)V", false));
        toInsert.add(new MethodInsnNode(
                Opcodes.INVOKEINTERFACE,
                "androidx/compose/ui/Modifier",
                "then",
                "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                true));
    }
}
