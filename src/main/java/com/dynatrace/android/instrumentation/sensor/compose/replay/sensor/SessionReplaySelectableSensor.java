package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

/**
 * Hooks Modifier.selectable. At method start the receiver Modifier and the selected value are
 * passed to onSelectable of the resolved instrumentor API.
 */
public class SessionReplaySelectableSensor extends SessionReplaySingleMethodSensor {

    private static final String SELECTABLE_SOURCE = "androidx.compose.foundation.selection.SelectableKt";
    /**
     * The dash suffix is the JVM name Kotlin emits for the Role parameter, an inline value class.
     */
    private static final String SELECTABLE_FUNCTION_NAME = "selectable-O2vRcR0";
    private static final String SELECTABLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String ON_SELECTABLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Z)V";

    public SessionReplaySelectableSensor(ClassResolver classResolver) {
        super(classResolver, SELECTABLE_SOURCE, SELECTABLE_FUNCTION_NAME, SELECTABLE_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return callAtStart("onSelectable", ON_SELECTABLE_DESCRIPTION, ParameterInstructionProvider.withAllParameters(ON_SELECTABLE_DESCRIPTION));
    }
}
