/*
 * Adds a compound modifier to the switch's Modifier that starts from Modifier.Companion. Right
 * after the GETSTATIC of Companion, it inserts code that creates DTCompoundModifier(2, 100) and
 * calls then on the Companion. A site counts only when an ASTORE sits delta instructions after the
 * GETSTATIC, with delta taken from the Material3 version. Any instructions between the two then
 * act on the combined modifier instead of the bare Companion.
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

public class ComposeReplaySwitchTransformation implements MethodTransformation {

    private final String composePackage;
    private final ComposeMaterial3Version composeMaterial3Version;

    public ComposeReplaySwitchTransformation(ClassResolver classResolver) {
        composePackage = ComposeUi.getVersionPackage(classResolver);
        composeMaterial3Version = ComposeMaterial3.getVersion(classResolver);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        /*
         * For Material3 v1.3 and v1.4 the store instruction follows three instructions after
         * Modifier.Companion; for other versions it follows directly.
         */
        int delta = (composeMaterial3Version == ComposeMaterial3Version.V1_3
                || composeMaterial3Version == ComposeMaterial3Version.V1_4) ? 3 : 1;
        // Example: for V1_3 a Companion GETSTATIC at index 10 counts only if index 13 is an
        // ASTORE; for versions outside V1_3 and V1_4, index 11 must be.
        addModifierInstructions(methodNode, delta);
    }

    private void addModifierInstructions(MethodNode methodNode, int delta) {
        InsnList instructions = methodNode.instructions;
        // size() is read again on each pass; subtracting delta keeps get(insIndex + delta) inside
        // the list. None of the inserted instructions is a Companion GETSTATIC, so the scan passes
        // over them without matching.
        for (int insIndex = 0; insIndex < instructions.size() - delta; insIndex++) {
            AbstractInsnNode insNode = instructions.get(insIndex); // Modifier.Companion
            AbstractInsnNode nextInsNode = instructions.get(insIndex + delta);
            if (isGetStaticModifierCompanionNode(insNode) && isStoreNode(nextInsNode)) {
                InsnList list = new InsnList();
                /* Inserts custom modifier right after Modifier.Companion has been fetched */
                addCompoundModifier(list);
                // The splice adds six instructions, pushing the ASTORE six places further away, so
                // this GETSTATIC no longer pairs with it on a later pass.
                instructions.insert(insNode, list);
            }
        }
    }

    private boolean isStoreNode(AbstractInsnNode insNode) {
        return insNode instanceof VarInsnNode && insNode.getOpcode() == Opcodes.ASTORE;
    }

    private boolean isGetStaticModifierCompanionNode(AbstractInsnNode insNode) {
        return insNode instanceof FieldInsnNode
                && insNode.getOpcode() == Opcodes.GETSTATIC
                && ((FieldInsnNode) insNode).owner.equals("androidx/compose/ui/Modifier")
                && ((FieldInsnNode) insNode).name.equals("Companion");
    }

    private void addCompoundModifier(InsnList list) {
        // The stack goes from Companion to Companion, modifier, modifier, 2, 100. The constructor
        // leaves Companion, modifier, and then leaves one Modifier in the Companion's place.
        String dtCompoundModifier = composePackage + "/model/DTCompoundModifier";
        list.add(new TypeInsnNode(Opcodes.NEW, dtCompoundModifier));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new LdcInsnNode(2));
        list.add(new LdcInsnNode(100)); // animation duration
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, dtCompoundModifier, "<init>", "(II)V", false));

        // Modifier.Companion.then(DTCompoundModifier)
        list.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "androidx/compose/ui/Modifier", "then", "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;", true));
    }
}
