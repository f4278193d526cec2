package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

import static org.objectweb.asm.Opcodes.ALOAD;

/**
 * The bottom sheet sensor for Material3 versions other than 1.3 and 1.4. It hooks ModalBottomSheet
 * of androidx.compose.material3.ModalBottomSheetKt, in its Material3 1.2 form, and passes its
 * SheetState (slot 2) to onSheetStateChange of the resolved instrumentor API at method start.
 */
public class SessionReplayModalBottomSheetSensor extends SessionReplaySingleMethodSensor {

    private static final String MODAL_BOTTOM_SHEET_SOURCE = "androidx.compose.material3.ModalBottomSheetKt";
    /**
     * The dash suffix is the JVM name Kotlin emits for the Dp and Color parameters, inline value
     * classes passed as floats and longs.
     */
    private static final String MODAL_BOTTOM_SHEET_FUNCTION_NAME = "ModalBottomSheet-dYc4hso";
    private static final String MODAL_BOTTOM_SHEET_DESCRIPTION = "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/Modifier;Landroidx/compose/material3/SheetState;FLandroidx/compose/ui/graphics/Shape;JJFJLkotlin/jvm/functions/Function2;Landroidx/compose/foundation/layout/WindowInsets;Landroidx/compose/material3/ModalBottomSheetProperties;Lkotlin/jvm/functions/Function3;Landroidx/compose/runtime/Composer;III)V";

    public SessionReplayModalBottomSheetSensor(ClassResolver classResolver) {
        super(classResolver, MODAL_BOTTOM_SHEET_SOURCE, MODAL_BOTTOM_SHEET_FUNCTION_NAME, MODAL_BOTTOM_SHEET_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return callAtStart("onSheetStateChange", "(Landroidx/compose/material3/SheetState;)V", ParameterInstructionProvider.withCustomParameter(ALOAD, 2));
    }
}
