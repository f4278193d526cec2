package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

import static org.objectweb.asm.Opcodes.ALOAD;

/**
 * Hooks the internal LazyStaggeredGrid composable that the staggered grids are built on. At method
 * start its LazyStaggeredGridState, the first parameter, is passed to onLazyStaggeredGrid of the
 * resolved instrumentor API.
 */
public class SessionReplayLazyStaggeredGridSensor extends SessionReplaySingleMethodSensor {

    private static final String LAZY_STAGGERED_GRID_SOURCE = "androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridKt";
    /**
     * The dash suffix is the JVM name Kotlin emits for the two Dp spacing parameters, which are
     * inline value classes passed as floats.
     */
    private static final String LAZY_STAGGERED_GRID_FUNCTION_NAME = "LazyStaggeredGrid-LJWHXA8";
    private static final String LAZY_STAGGERED_GRID_DESCRIPTION = "(Landroidx/compose/foundation/lazy/staggeredgrid/LazyStaggeredGridState;Landroidx/compose/foundation/gestures/Orientation;Landroidx/compose/foundation/lazy/staggeredgrid/LazyGridStaggeredGridSlotsProvider;Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/layout/PaddingValues;ZLandroidx/compose/foundation/gestures/FlingBehavior;ZFFLkotlin/jvm/functions/Function1;Landroidx/compose/runtime/Composer;III)V";

    public SessionReplayLazyStaggeredGridSensor(ClassResolver classResolver) {
        super(classResolver, LAZY_STAGGERED_GRID_SOURCE, LAZY_STAGGERED_GRID_FUNCTION_NAME, LAZY_STAGGERED_GRID_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return callAtStart("onLazyStaggeredGrid", "(Landroidx/compose/foundation/lazy/staggeredgrid/LazyStaggeredGridState;)V", ParameterInstructionProvider.withCustomParameter(ALOAD, 0));
    }
}
