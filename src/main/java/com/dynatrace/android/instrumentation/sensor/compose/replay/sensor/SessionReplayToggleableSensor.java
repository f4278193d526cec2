package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

/**
 * Hooks Modifier.toggleable. At method start the receiver Modifier and the toggle value are passed
 * to onToggleable of the resolved instrumentor API.
 */
public class SessionReplayToggleableSensor extends SessionReplaySingleMethodSensor {

    private static final String TOGGLEABLE_SOURCE = "androidx.compose.foundation.selection.ToggleableKt";
    /**
     * The dash suffix is the JVM name Kotlin emits for the Role parameter, an inline value class.
     */
    private static final String TOGGLEABLE_FUNCTION_NAME = "toggleable-O2vRcR0";
    private static final String TOGGLEABLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function1;)Landroidx/compose/ui/Modifier;";
    /**
     * Loading per this descriptor pushes only the leading Modifier and boolean.
     */
    private static final String ON_TOGGLEABLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Z)V";

    public SessionReplayToggleableSensor(ClassResolver classResolver) {
        super(classResolver, TOGGLEABLE_SOURCE, TOGGLEABLE_FUNCTION_NAME, TOGGLEABLE_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return callAtStart("onToggleable", ON_TOGGLEABLE_DESCRIPTION, ParameterInstructionProvider.withAllParameters(ON_TOGGLEABLE_DESCRIPTION));
    }
}
