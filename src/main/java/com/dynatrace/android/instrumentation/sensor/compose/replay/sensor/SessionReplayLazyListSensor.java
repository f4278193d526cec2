package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

import static org.objectweb.asm.Opcodes.ALOAD;

/**
 * Hooks the internal LazyList composable that LazyColumn and LazyRow are built on. At method start
 * its LazyListState is passed to onLazyList of the resolved instrumentor API.
 */
public class SessionReplayLazyListSensor extends SessionReplaySingleMethodSensor {

    private static final String LAZY_LIST_SOURCE = "androidx.compose.foundation.lazy.LazyListKt";
    private static final String LAZY_LIST_FUNCTION_NAME = "LazyList";
    /**
     * The state is the second parameter, after the Modifier, so it sits in slot 1 of this static
     * method.
     */
    private static final String LAZY_LIST_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/lazy/LazyListState;Landroidx/compose/foundation/layout/PaddingValues;ZZLandroidx/compose/foundation/gestures/FlingBehavior;ZILandroidx/compose/ui/Alignment$Horizontal;Landroidx/compose/foundation/layout/Arrangement$Vertical;Landroidx/compose/ui/Alignment$Vertical;Landroidx/compose/foundation/layout/Arrangement$Horizontal;Lkotlin/jvm/functions/Function1;Landroidx/compose/runtime/Composer;III)V";

    public SessionReplayLazyListSensor(ClassResolver classResolver) {
        super(classResolver, LAZY_LIST_SOURCE, LAZY_LIST_FUNCTION_NAME, LAZY_LIST_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return callAtStart("onLazyList", "(Landroidx/compose/foundation/lazy/LazyListState;)V", ParameterInstructionProvider.withCustomParameter(ALOAD, 1));
    }
}
