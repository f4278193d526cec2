/*
 * Points the inherited bottom sheet sensor at the Material3 1.4 overload of
 * ModalBottomSheetContent by passing that overload's JVM name and descriptor to the parent
 * constructor; the class adds nothing else.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassResolver;

/**
 * The bottom sheet sensor for Material3 1.4, where ModalBottomSheetContent also takes
 * sheetGesturesEnabled after sheetMaxWidth. The SheetState stays in slot 6.
 */
public class SessionReplayModalBottomSheetSensorV4 extends SessionReplayModalBottomSheetSensorV3 {

    private static final String MODAL_BOTTOM_SHEET_CONTENT_FUNCTION_NAME = "ModalBottomSheetContent-7---e2Q";
    /**
     * Counted as a static method, BoxScope is slot 0, Animatable 1, CoroutineScope 2, the two
     * lambdas 3 and 4, Modifier 5 and SheetState 6.
     */
    private static final String MODAL_BOTTOM_SHEET_CONTENT_DESCRIPTION = "(Landroidx/compose/foundation/layout/BoxScope;Landroidx/compose/animation/core/Animatable;Lkotlinx/coroutines/CoroutineScope;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;Landroidx/compose/material3/SheetState;FZLandroidx/compose/ui/graphics/Shape;JJFLkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function3;Landroidx/compose/runtime/Composer;III)V";

    public SessionReplayModalBottomSheetSensorV4(ClassResolver classResolver) {
        super(classResolver, MODAL_BOTTOM_SHEET_CONTENT_FUNCTION_NAME, MODAL_BOTTOM_SHEET_CONTENT_DESCRIPTION);
    }
}
