/*
 * Rewrites a Checkbox method so that each instance of its click lambda class is wrapped in a
 * WrappingCheckbox_Function0_ComposeCallback, and first extends the modifier held in local 2 with
 * a DTCompoundModifier. The lambda class name depends on the material version, while the callback
 * and modifier classes are built from the compose package. transformMethod inserts a NEW/DUP of
 * the callback before each lambda allocation; after each lambda constructor, addCustomModifier
 * rewrites local 2, and the callback constructor then takes the lambda, that updated modifier and
 * the boolean in local 0.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterialVersion;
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
public class ComposeReplayCheckboxTransformation implements MethodTransformation {

    private final String instrumentedClassInstruction;
    private final String checkboxCallback;
    /**
     * Kept so addCustomModifier can build the DTCompoundModifier class name on each call.
     */
    private final String composePackage;

    public ComposeReplayCheckboxTransformation(ClassResolver classResolver) {
        String composePackage = ComposeUi.getVersionPackage(classResolver);
        this.instrumentedClassInstruction = getInstrumentedClassInstruction(classResolver);
        this.checkboxCallback = composePackage + "/callback/WrappingCheckbox_Function0_ComposeCallback";
        this.composePackage = composePackage;
    }

    private String getInstrumentedClassInstruction(ClassResolver classResolver) {
        ComposeMaterialVersion version = ComposeMaterial.getVersion(classResolver);
        // V1_7 and V1_8 select CheckboxKt$Checkbox$1$1; every other version, including an unlisted
        // one, selects CheckboxKt$Checkbox$2$1.
        if (version == ComposeMaterialVersion.V1_7 || version == ComposeMaterialVersion.V1_8) {
            return "androidx/compose/material/CheckboxKt$Checkbox$1$1";
        } else {
            return "androidx/compose/material/CheckboxKt$Checkbox$2$1";
        }
    }

    @Override
    public void transformMethod(MethodNode mn, int startParameterIndex) {
        InsnList instructions = mn.instructions;
        for (AbstractInsnNode ins : instructions) {
            InsnList toInsert = new InsnList();
            if (ins instanceof TypeInsnNode
                    && ins.getOpcode() == Opcodes.NEW
                    && ((TypeInsnNode) ins).desc.equals(instrumentedClassInstruction)) {
                // Add callback before the lambda is created.
                toInsert.add(new TypeInsnNode(Opcodes.NEW, checkboxCallback));
                toInsert.add(new InsnNode(Opcodes.DUP));
                // Placed ahead of the lambda's NEW so the two callback references lie beneath the
                // lambda once its constructor returns.
                instructions.insertBefore(ins, toInsert);
            }
            if (ins instanceof MethodInsnNode
                    && ins.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) ins).name.equals("<init>")
                    && ((MethodInsnNode) ins).owner.equals(instrumentedClassInstruction)) {
                // Wrap the created lambda in the callback.
                addCustomModifier(toInsert);
                // addCustomModifier leaves the stack as it found it, so wrapper, wrapper, lambda
                // are still in place; this reload picks up the modifier it just stored, so the
                // callback gets the extended modifier, not the original one.
                toInsert.add(new VarInsnNode(Opcodes.ALOAD, 2));
                // Local 0 is passed as the boolean (Z) the descriptor expects.
                toInsert.add(new VarInsnNode(Opcodes.ILOAD, 0));
                toInsert.add(new MethodInsnNode(
                        Opcodes.INVOKESPECIAL,
                        checkboxCallback,
                        "<init>",
                        "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/Modifier;Z)V"));
                // Each matched constructor call chains one more compound modifier onto local 2, so
                // two matches in one method would apply it twice.
                instructions.insert(ins, toInsert);
            }
        }
    }

    /**
     * Computes local2 = local2.then(new DTCompoundModifier(1, CheckboxKt.CheckAnimationDuration))
     * and stores it back; nothing it pushes outlives the ASTORE, which lets it sit between the
     * lambda's constructor and the callback's without disturbing them.
     */
    private void addCustomModifier(InsnList toInsert) {
        toInsert.add(new VarInsnNode(Opcodes.ALOAD, 2));
        String compoundModifier = composePackage + "/model/DTCompoundModifier";
        toInsert.add(new TypeInsnNode(Opcodes.NEW, compoundModifier));
        toInsert.add(new InsnNode(Opcodes.DUP));
        toInsert.add(new LdcInsnNode(1));
        toInsert.add(new FieldInsnNode(
                Opcodes.GETSTATIC, "androidx/compose/material/CheckboxKt", "CheckAnimationDuration", "I"));
        toInsert.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, compoundModifier, "<init>", "(II)V", false));
        toInsert.add(new MethodInsnNode(
                Opcodes.INVOKEINTERFACE,
                "androidx/compose/ui/Modifier",
                "then",
                "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;",
                true));
        toInsert.add(new VarInsnNode(Opcodes.ASTORE, 2));
    }
}
