package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3.ComposeReplayModalBottomSheetContentTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * The bottom sheet sensor for Material3 1.3. Instruments the internal BoxScope extension
 * ModalBottomSheetContent of androidx.compose.material3.ModalBottomSheetKt with
 * ComposeReplayModalBottomSheetContentTransformation, which wraps the sheet's lambda together with
 * the SheetState in slot 6. SessionReplayModalBottomSheetSensorV4 differs only in the function.
 */
public class SessionReplayModalBottomSheetSensorV3 extends SessionReplaySingleMethodSensor {

    private static final String MODAL_BOTTOM_SHEET_SOURCE = "androidx.compose.material3.ModalBottomSheetKt";
    /**
     * The dash suffix is the JVM name Kotlin emits for the Dp and Color parameters.
     */
    private static final String MODAL_BOTTOM_SHEET_CONTENT_FUNCTION_NAME = "ModalBottomSheetContent-IQkwcL4";
    /**
     * Slot 0 holds the BoxScope receiver, so the SheetState, the sixth parameter, is in slot 6.
     */
    private static final String MODAL_BOTTOM_SHEET_CONTENT_DESCRIPTION = "(Landroidx/compose/foundation/layout/BoxScope;Landroidx/compose/animation/core/Animatable;Lkotlinx/coroutines/CoroutineScope;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;Landroidx/compose/material3/SheetState;FLandroidx/compose/ui/graphics/Shape;JJFLkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function3;Landroidx/compose/runtime/Composer;III)V";

    public SessionReplayModalBottomSheetSensorV3(ClassResolver classResolver) {
        this(classResolver, MODAL_BOTTOM_SHEET_CONTENT_FUNCTION_NAME, MODAL_BOTTOM_SHEET_CONTENT_DESCRIPTION);
    }

    protected SessionReplayModalBottomSheetSensorV3(ClassResolver classResolver, String methodName, String description) {
        super(classResolver, MODAL_BOTTOM_SHEET_SOURCE, methodName, description, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // The transformation picks its lambda class and callback by the Material3 version.
        return new ComposeReplayModalBottomSheetContentTransformation(classResolver);
    }
}
