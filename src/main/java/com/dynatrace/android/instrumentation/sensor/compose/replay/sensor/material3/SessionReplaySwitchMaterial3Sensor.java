/*
 * Registers Switch in Material3's SwitchKt with the single-method sensor base, passing the class,
 * method name, descriptor and KT_FUNCTION constant up, and supplies the transformation applied to
 * that method.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3.ComposeReplaySwitchTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * Instruments the Switch function of androidx.compose.material3.SwitchKt with
 * ComposeReplaySwitchTransformation, which handles the Material3 versions itself.
 */
public class SessionReplaySwitchMaterial3Sensor extends SessionReplaySingleMethodSensor {

    private static final String SWITCH_SOURCE = "androidx.compose.material3.SwitchKt";
    /**
     * Slots of this static method: boolean 0, Function1 1, Modifier 2, Function2 3, boolean 4,
     * SwitchColors 5, MutableInteractionSource 6, Composer 7, then two ints.
     */
    private static final String SWITCH_DESCRIPTION = "(ZLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;Lkotlin/jvm/functions/Function2;ZLandroidx/compose/material3/SwitchColors;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/runtime/Composer;II)V";

    public SessionReplaySwitchMaterial3Sensor(ClassResolver classResolver) {
        super(classResolver, SWITCH_SOURCE, "Switch", SWITCH_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // Built anew on each call, sharing the classResolver field the parent keeps.
        return new ComposeReplaySwitchTransformation(classResolver);
    }
}
