/*
 * Registers RadioButton in Material3's RadioButtonKt with the single-method sensor base, passing
 * the class, method name, descriptor and KT_FUNCTION constant up, and supplies the transformation
 * applied to that method.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3.ComposeReplayRadioButtonTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * Instruments the RadioButton function of androidx.compose.material3.RadioButtonKt with
 * ComposeReplayRadioButtonTransformation, which handles the Material3 versions itself.
 */
public class SessionReplayRadioButtonMaterial3Sensor extends SessionReplaySingleMethodSensor {

    private static final String RADIO_BUTTON_SOURCE = "androidx.compose.material3.RadioButtonKt";
    /**
     * Slots of this static method: boolean 0, Function0 1, Modifier 2, boolean 3,
     * RadioButtonColors 4, MutableInteractionSource 5, Composer 6, then two ints.
     */
    private static final String RADIO_BUTTON_DESCRIPTION = "(ZLkotlin/jvm/functions/Function0;Landroidx/compose/ui/Modifier;ZLandroidx/compose/material3/RadioButtonColors;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/runtime/Composer;II)V";

    public SessionReplayRadioButtonMaterial3Sensor(ClassResolver classResolver) {
        super(classResolver, RADIO_BUTTON_SOURCE, "RadioButton", RADIO_BUTTON_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // Built anew on each call, sharing the classResolver field the parent keeps from the
        // constructor.
        return new ComposeReplayRadioButtonTransformation(classResolver);
    }
}
