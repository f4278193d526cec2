/*
 * Rewrites a Checkbox method at a single point: just after the composer's defaults are resolved,
 * the modifier in local 2 is extended with a DTCompoundModifier, and the Function1 in local 1 is
 * replaced by a WrappingCheckbox_Function1_ComposeCallback built from it and that modifier.
 * transformMethod finds the first Composer.endDefaults call and inserts one sequence that only
 * rewrites the two locals. createCustomModifier builds the modifier object.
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

/** Transform Checkbox to capture the required click callbacks for Compose Replay. */
public class ComposeReplayCheckboxTransformation_1_9 implements MethodTransformation {

    private final String composePackage;

    public ComposeReplayCheckboxTransformation_1_9(ClassResolver classResolver) {
        this.composePackage = ComposeUi.getVersionPackage(classResolver);
    }

    @Override
    public void transformMethod(MethodNode mn, int startParameterIndex) {
        InsnList instructions = mn.instructions;
        // Stays null when no endDefaults call owned by Composer exists, and in that case the
        // method is left untouched.
        AbstractInsnNode modifierNode = null;
        for (AbstractInsnNode ins : instructions) {
            if (!(ins instanceof MethodInsnNode)) continue;
            MethodInsnNode min = (MethodInsnNode) ins;
            if ("endDefaults".equals(min.name) && "androidx/compose/runtime/Composer".equals(min.owner)) {
                modifierNode = ins;
                // Only the first match counts; later endDefaults calls are ignored.
                break;
            }
        }

        // The sequence goes after the node that follows the endDefaults call, not directly after
        // the call, and it ends with the operand stack as it found it.
        if (modifierNode != null) {
            InsnList toInsert = new InsnList();

            // add modifier
            toInsert.add(new VarInsnNode(Opcodes.ALOAD, 2));
            // Together with the then call and the store, this computes local2 = local2.then(new
            // DTCompoundModifier(1, CheckboxKt.CheckAnimationDuration)).
            createCustomModifier(toInsert);
            toInsert.add(new MethodInsnNode(
                    Opcodes.INVOKEINTERFACE,
                    "androidx/compose/ui/Modifier",
                    "then",
                    "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                    true));
            toInsert.add(new VarInsnNode(Opcodes.ASTORE, 2));

            // wrap the lambda
            String lambdaClass = composePackage + "/callback/WrappingCheckbox_Function1_ComposeCallback";
            toInsert.add(new TypeInsnNode(Opcodes.NEW, lambdaClass));
            toInsert.add(new InsnNode(Opcodes.DUP));

            // This runs after the modifier store, so the wrapper receives the extended modifier;
            // local 1 is passed as the Function1 and then overwritten with the wrapper, so later
            // reads of local 1 see the wrapper.
            toInsert.add(new VarInsnNode(Opcodes.ALOAD, 1));
            toInsert.add(new VarInsnNode(Opcodes.ALOAD, 2));
            toInsert.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    lambdaClass,
                    "<init>",
                    "(Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;)V"));
            toInsert.add(new VarInsnNode(Opcodes.ASTORE, 1));

            // Insert instructions
            instructions.insert(modifierNode.getNext(), toInsert);
        }
    }

    /**
     * Pushes only the new DTCompoundModifier; the caller pushes the receiver before it and adds
     * the then call and the store after it.
     */
    private void createCustomModifier(InsnList toInsert) {
        String compoundModifier = composePackage + "/model/DTCompoundModifier";
        toInsert.add(new TypeInsnNode(Opcodes.NEW, compoundModifier));
        toInsert.add(new InsnNode(Opcodes.DUP));
        toInsert.add(new LdcInsnNode(1));
        toInsert.add(new FieldInsnNode(
                Opcodes.GETSTATIC, "androidx/compose/material/CheckboxKt", "CheckAnimationDuration", "I"));
        toInsert.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, compoundModifier, "<init>", "(II)V", false));
    }
}
