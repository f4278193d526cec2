/*
 * Configures its superclass to find the LazyGrid composable in LazyGridKt by exact descriptor and
 * to insert one call at its start, loading one chosen local rather than all parameters.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

import static org.objectweb.asm.Opcodes.ALOAD;

/**
 * Hooks the internal LazyGrid composable that LazyVerticalGrid and LazyHorizontalGrid are built on.
 * At method start its LazyGridState (slot 1, after the Modifier) is passed to onLazyGrid of the
 * resolved instrumentor API.
 */
public class SessionReplayLazyGridSensor extends SessionReplaySingleMethodSensor {

    private static final String LAZY_GRID_SOURCE = "androidx.compose.foundation.lazy.grid.LazyGridKt";
    private static final String LAZY_GRID_FUNCTION_NAME = "LazyGrid";
    /**
     * A static function has no receiver, so slot 0 holds the Modifier, and because each reference
     * takes one slot, the LazyGridState lands in slot 1.
     */
    private static final String LAZY_GRID_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/lazy/grid/LazyGridState;Landroidx/compose/foundation/lazy/grid/LazyGridSlotsProvider;Landroidx/compose/foundation/layout/PaddingValues;ZZLandroidx/compose/foundation/gestures/FlingBehavior;ZLandroidx/compose/foundation/layout/Arrangement$Vertical;Landroidx/compose/foundation/layout/Arrangement$Horizontal;Lkotlin/jvm/functions/Function1;Landroidx/compose/runtime/Composer;III)V";

    public SessionReplayLazyGridSensor(ClassResolver classResolver) {
        super(classResolver, LAZY_GRID_SOURCE, LAZY_GRID_FUNCTION_NAME, LAZY_GRID_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // ALOAD is used because the state is an object reference; the hook's descriptor takes just
        // that one value and returns V, so the call pushes no result.
        return callAtStart("onLazyGrid", "(Landroidx/compose/foundation/lazy/grid/LazyGridState;)V", ParameterInstructionProvider.withCustomParameter(ALOAD, 1));
    }
}
