/*
 * At method entry, replaces the value in slot 6 with a ToggleableComposeCallback_1_7 built from
 * that value and the Role in slot 5, so the rest of the method uses the wrapper.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeToggleTransformation_1_7 implements MethodTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // No check of the slot's current type is made here; slot 6 is wrapped every time the
        // method runs.
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            instructions.add(new TypeInsnNode(Opcodes.NEW, "com/dynatrace/android/compose/ToggleableComposeCallback_1_7"));
            instructions.add(new InsnNode(Opcodes.DUP));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 6)); // onValueChange
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 5)); // Role
            instructions.add(new InsnNode(Opcodes.ACONST_NULL)); // DefaultConstructorMarker
            // Passing null for the DefaultConstructorMarker matches the synthetic Kotlin
            // constructor whose descriptor ends with that marker.
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    "com/dynatrace/android/compose/ToggleableComposeCallback_1_7",
                    "<init>",
                    "(Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/semantics/Role;Lkotlin/jvm/internal/DefaultConstructorMarker;)V",
                    false));
            // Storing back into slot 6 is what makes later reads of onValueChange see the wrapper.
            instructions.add(new VarInsnNode(Opcodes.ASTORE, 6));
        });
    }

}
