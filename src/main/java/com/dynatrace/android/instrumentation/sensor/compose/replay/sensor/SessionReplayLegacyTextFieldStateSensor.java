/*
 * Instruments the legacy text field state's focus setter so that, at method start, the field's
 * layout coordinates, its untransformed text and the new focus flag are sent to
 * `onTextFieldStateFocus` on an instrumentor API class. That API class name is resolved once in
 * the constructor. `matchClass` accepts only the text field state class. `getSensors` builds a
 * parameter provider that pushes the three values in descriptor order and wraps a start-of-method
 * call transformation in a method sensor. It returns a new single-element list on each call.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;

/**
 * The LegacyTextFieldStateSensor is a MethodSensor that instruments the method setHasFocus of the
 * androidx.compose.foundation.text.LegacyTextFieldState class.
 * At the start of the method, the layout coordinates, the untransformed text and the new focus state
 * are passed to the instrumentor API.
 */
public class SessionReplayLegacyTextFieldStateSensor implements SensorGroup<MethodSensor> {

    private static final String TEXT_FIELD_STATE_SOURCE = "androidx.compose.foundation.text.LegacyTextFieldState";
    private static final String TEXT_FIELD_STATE_FUNCTION_NAME = "setHasFocus";

    private static final String TEXT_FIELD_STATE_DESCRIPTION = "(Z)V";

    /**
     * Dotted name of the resolved API class; it is converted to slash form when the static call
     * instruction is created.
     */
    private final String instrumentorApi;

    public SessionReplayLegacyTextFieldStateSensor(ClassResolver classResolver) {
        instrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return TEXT_FIELD_STATE_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {

        // The target takes a single boolean and returns void ("(Z)V"), so in this instance method
        // slot 0 holds `this` and slot 1 holds the boolean.
        MethodInfo methodInfo = new MethodInfo(TEXT_FIELD_STATE_FUNCTION_NAME, TEXT_FIELD_STATE_DESCRIPTION, ACC_PUBLIC | ACC_FINAL, null, new ArrayList<>());

        // Values must be pushed in the exact order of the `onTextFieldStateFocus` descriptor:
        // `LayoutCoordinates`, then `AnnotatedString`, then the boolean.
        ParameterInstructionProvider onTextFieldStateFocusParameterInstructionProvider = (insnList, startParameterIndex) -> {
            // this
            insnList.add(new VarInsnNode(ALOAD, 0));
            // The virtual getter consumes the `this` reference just loaded and leaves the
            // coordinates on the stack as the first argument.
            insnList.add(new MethodInsnNode(INVOKEVIRTUAL, Utils.dotToSlash("androidx.compose.foundation.text.LegacyTextFieldState"), "getLayoutCoordinates",  "()Landroidx/compose/ui/layout/LayoutCoordinates;", false));

            // `this` is loaded again because the previous invocation consumed it; the text getter
            // then leaves the second argument on the stack.
            insnList.add(new VarInsnNode(ALOAD, 0));
            insnList.add(new MethodInsnNode(INVOKEVIRTUAL, Utils.dotToSlash("androidx.compose.foundation.text.LegacyTextFieldState"), "getUntransformedText",  "()Landroidx/compose/ui/text/AnnotatedString;", false));

            // Boolean isFocused
            insnList.add(new VarInsnNode(ILOAD, 1));
        };

        // `StartMethodTransformation` places the static call at the start of the method, preceded
        // by the provider's pushes. The resulting `MethodSensorImpl` is then used as the
        // transformation of the sensor built below.
        MethodTransformation onTextFieldStateFocusTransformation = new MethodSensorImpl(methodInfo, new StartMethodTransformation(MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(this.instrumentorApi), "onTextFieldStateFocus", "(Landroidx/compose/ui/layout/LayoutCoordinates;Landroidx/compose/ui/text/AnnotatedString;Z)V"), onTextFieldStateFocusParameterInstructionProvider));

        // Uses the same method description as the inner sensor, so both refer to
        // `setHasFocus(Z)V`.
        MethodSensor onTextFieldStateFocusSensor = new MethodSensorImpl(methodInfo, onTextFieldStateFocusTransformation);

        return Collections.singletonList(onTextFieldStateFocusSensor);
    }
}
