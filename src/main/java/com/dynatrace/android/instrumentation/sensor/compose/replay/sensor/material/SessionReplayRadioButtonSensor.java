/*
 * Ties the RadioButton function of Compose Material to one transformation, with no version check.
 * Each getSensors call builds a fresh ComposeReplayRadioButtonTransformation from the shared class
 * resolver.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material.ComposeReplayRadioButtonTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * Instruments the RadioButton function of androidx.compose.material.RadioButtonKt with
 * ComposeReplayRadioButtonTransformation.
 */
public class SessionReplayRadioButtonSensor extends SessionReplaySingleMethodSensor {

    private static final String RADIO_BUTTON_SOURCE = "androidx.compose.material.RadioButtonKt";
    /**
     * The callback here is a Function0 onClick, not a Function1 that takes the new value as in
     * Checkbox and Switch. The selected state is the leading boolean parameter.
     */
    private static final String RADIO_BUTTON_DESCRIPTION = "(ZLkotlin/jvm/functions/Function0;Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/RadioButtonColors;Landroidx/compose/runtime/Composer;II)V";

    public SessionReplayRadioButtonSensor(ClassResolver classResolver) {
        super(classResolver, RADIO_BUTTON_SOURCE, "RadioButton", RADIO_BUTTON_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return new ComposeReplayRadioButtonTransformation(classResolver);
    }
}
