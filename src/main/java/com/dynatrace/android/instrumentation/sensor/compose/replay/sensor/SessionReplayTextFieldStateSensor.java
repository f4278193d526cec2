package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;

/**
 * The text field sensor for Compose UI before 1.7, where the class later named
 * LegacyTextFieldState is androidx.compose.foundation.text.TextFieldState. Like
 * SessionReplayLegacyTextFieldStateSensor, it passes the layout coordinates, the untransformed text
 * and the new focus value to onTextFieldStateFocus at the start of setHasFocus.
 */
public class SessionReplayTextFieldStateSensor extends SessionReplaySingleMethodSensor {

    private static final String TEXT_FIELD_STATE_SOURCE = "androidx.compose.foundation.text.TextFieldState";
    private static final String TEXT_FIELD_STATE_OWNER = "androidx/compose/foundation/text/TextFieldState";

    public SessionReplayTextFieldStateSensor(ClassResolver classResolver) {
        super(classResolver, TEXT_FIELD_STATE_SOURCE, "setHasFocus", "(Z)V", ACC_PUBLIC | ACC_FINAL);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // Pushed in the order of the hook's descriptor: LayoutCoordinates, AnnotatedString, boolean.
        return callAtStart("onTextFieldStateFocus", "(Landroidx/compose/ui/layout/LayoutCoordinates;Landroidx/compose/ui/text/AnnotatedString;Z)V", (insnList, startParameterIndex) -> {
            insnList.add(new VarInsnNode(ALOAD, 0));
            insnList.add(new MethodInsnNode(INVOKEVIRTUAL, TEXT_FIELD_STATE_OWNER, "getLayoutCoordinates", "()Landroidx/compose/ui/layout/LayoutCoordinates;", false));
            insnList.add(new VarInsnNode(ALOAD, 0));
            insnList.add(new MethodInsnNode(INVOKEVIRTUAL, TEXT_FIELD_STATE_OWNER, "getUntransformedText", "()Landroidx/compose/ui/text/AnnotatedString;", false));
            // Boolean isFocused
            insnList.add(new VarInsnNode(ILOAD, 1));
        });
    }
}
