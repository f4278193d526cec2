/*
 * Rewrites a Material3 checkbox method so that the click lambda it builds is wrapped in a callback
 * object that also gets the modifier and the checked value. Before each NEW of the
 * version-specific lambda class, the code adds the callback's NEW and DUP. After the lambda's
 * constructor, it extends the modifier in slot 2 with a compound modifier and then calls the
 * callback constructor, so the wrapper takes the lambda's place on the operand stack. The
 * Material3 version is read once in the constructor and decides which lambda class is matched.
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
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeReplayCheckboxTransformation implements MethodTransformation {

    private final ComposeMaterial3Version composeMaterial3Version;
    private final String checkboxCallback;
    private final String composePackage;
    private final String instrumentedClassInstruction;

    public ComposeReplayCheckboxTransformation(ClassResolver classResolver) {
        composeMaterial3Version = ComposeMaterial3.getVersion(classResolver);
        // Must run after the version is assigned, because getInstrumentedClassInstruction reads
        // composeMaterial3Version; if the two lines were swapped, it would see null and always
        // pick the non-V1_3 name.
        instrumentedClassInstruction = getInstrumentedClassInstruction();
        String composePackage = ComposeUi.getVersionPackage(classResolver);
        checkboxCallback = composePackage + "/callback/WrappingCheckbox_Function0_ComposeCallback";
        this.composePackage = composePackage;
    }

    /**
     * V1_3 matches CheckboxKt$Checkbox$1$1; every other version, including one that isn't
     * recognised, uses $Checkbox$2$1.
     */
    private String getInstrumentedClassInstruction() {
        return composeMaterial3Version == ComposeMaterial3Version.V1_3
                ? "androidx/compose/material3/CheckboxKt$Checkbox$1$1"
                : "androidx/compose/material3/CheckboxKt$Checkbox$2$1";
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        AbstractInsnNode insn;
        InsnList instructions = methodNode.instructions;
        for (Iterator<AbstractInsnNode> iterator = instructions.iterator(); iterator.hasNext();) {
            insn = iterator.next();
            InsnList list = new InsnList();
            // Putting the callback's NEW and DUP ahead of the lambda's NEW leaves two
            // uninitialized callback references under the lambda, so once the lambda is built the
            // stack reads callback, callback, lambda.
            if ((insn instanceof TypeInsnNode) && insn.getOpcode() == Opcodes.NEW && (((TypeInsnNode) insn).desc.equals(instrumentedClassInstruction))) {
                list.add(new TypeInsnNode(Opcodes.NEW, checkboxCallback));
                list.add(new InsnNode(Opcodes.DUP));
                instructions.insertBefore(insn, list);
            }
            if ((insn instanceof MethodInsnNode) && insn.getOpcode() == Opcodes.INVOKESPECIAL
                    && (((MethodInsnNode) insn).name.equals("<init>")) && (((MethodInsnNode) insn).owner.equals(instrumentedClassInstruction))) {
                // addCustomModifier loads slot 2 and stores the result back there, so it leaves
                // the operand stack as it found it.
                addCustomModifier(list);
                list.add(new VarInsnNode(Opcodes.ALOAD, 2)); // chainedModifier
                list.add(new VarInsnNode(Opcodes.ILOAD, 0)); // value
                // Takes one callback reference plus lambda, modifier and value, so callback,
                // callback, lambda, modifier, value becomes a single callback where the lambda
                // stood.
                list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, checkboxCallback, "<init>", "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/Modifier;Z)V"));

                instructions.insert(insn, list);
            }
        }
    }

    /**
     * Sets slot 2 to slot2.then(new DTCompoundModifier(1, CheckboxKt.CheckAnimationDuration)), so
     * the callback built afterwards receives the extended modifier.
     */
    private void addCustomModifier(InsnList list) {
        list.add(new VarInsnNode(Opcodes.ALOAD, 2)); // chainedModifier.then(DTM)

        String dtCompoundModifier = composePackage + "/model/DTCompoundModifier";
        list.add(new TypeInsnNode(Opcodes.NEW, dtCompoundModifier));
        list.add(new InsnNode(Opcodes.DUP));

        list.add(new LdcInsnNode(1));
        list.add(new FieldInsnNode(Opcodes.GETSTATIC, "androidx/compose/material3/CheckboxKt", "CheckAnimationDuration", "I"));
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, dtCompoundModifier, "<init>", "(II)V", false));

        list.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "androidx/compose/ui/Modifier", "then", "(Landroidx/compose/ui/Modifier;)Landroidx/compose/ui/Modifier;", true));
        list.add(new VarInsnNode(Opcodes.ASTORE, 2));
    }
}
