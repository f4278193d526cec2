/*
 * Ties the Switch function of Compose Material to a single transformation, with no version check.
 * Every getSensors call builds a new ComposeReplaySwitchTransformation from the shared class
 * resolver.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material.ComposeReplaySwitchTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * Instruments the Switch function of androidx.compose.material.SwitchKt with
 * ComposeReplaySwitchTransformation.
 */
public class SessionReplaySwitchSensor extends SessionReplaySingleMethodSensor {

    private static final String SWITCH_SOURCE = "androidx.compose.material.SwitchKt";
    /**
     * Same shape as the Material Checkbox: a checked boolean, a Function1 onCheckedChange, a
     * Modifier, an enabled boolean, the interaction source and SwitchColors. These are followed by
     * the Composer and the two int parameters the Compose compiler appends.
     */
    private static final String SWITCH_DESCRIPTION = "(ZLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/SwitchColors;Landroidx/compose/runtime/Composer;II)V";

    public SessionReplaySwitchSensor(ClassResolver classResolver) {
        super(classResolver, SWITCH_SOURCE, "Switch", SWITCH_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return new ComposeReplaySwitchTransformation(classResolver);
    }
}
