/*
 * Rewrites a Switch method so that each Modifier.Companion read that is stored straight into a
 * local stores Companion.then(new DTCompoundModifier(2, 100)) instead. Matching works as for the
 * radio button: transformMethod pairs each instruction with its successor, and addCustomModifier
 * supplies what goes between the Companion read and the ASTORE.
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

/** Transform Switch to capture the required callbacks for Compose Replay. */
public class ComposeReplaySwitchTransformation implements MethodTransformation {

    private final String composePackage;

    public ComposeReplaySwitchTransformation(ClassResolver classResolver) {
        this.composePackage = ComposeUi.getVersionPackage(classResolver);
    }

    @Override
    public void transformMethod(MethodNode mn, int startParameterIndex) {
        InsnList instructions = mn.instructions;
        // The bound keeps insIndex + 1 in range; with fewer than two instructions the loop does
        // not run, and size() is read again on each pass as inserts grow the list.
        for (int insIndex = 0; insIndex < (instructions.size() - 1); insIndex++) {
            AbstractInsnNode ins = instructions.get(insIndex);
            AbstractInsnNode nextInsn = instructions.get(insIndex + 1);
            if (isGetStaticModifierCompanionNode(ins) && isStoreNode(nextInsn)) {
                InsnList toInsert = new InsnList();
                addCustomModifier(toInsert);
                // Inserted after the read, so at the ASTORE the stack holds the extended modifier;
                // none of the inserted nodes reads Companion, so the loop never matches its own
                // output.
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
        // Only an object store counts, so the Companion must go directly into a reference local.
        return node instanceof VarInsnNode && node.getOpcode() == Opcodes.ASTORE;
    }

    /**
     * Needs Companion on the stack as the receiver of then; both constructor arguments are
     * literals, 2 and 100, whereas the checkbox and radio button transformations read a static
     * field for the second one.
     */
    private void addCustomModifier(InsnList toInsert) {
        String compoundModifier = composePackage + "/model/DTCompoundModifier";
        toInsert.add(new TypeInsnNode(Opcodes.NEW, compoundModifier));
        toInsert.add(new InsnNode(Opcodes.DUP));
        toInsert.add(new LdcInsnNode(2));
        toInsert.add(new LdcInsnNode(100));
        toInsert.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, compoundModifier, "<init>", "(II)V", false));
        toInsert.add(new MethodInsnNode(
                Opcodes.INVOKEINTERFACE,
                "androidx/compose/ui/Modifier",
                "then",
                "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                true));
    }
}
