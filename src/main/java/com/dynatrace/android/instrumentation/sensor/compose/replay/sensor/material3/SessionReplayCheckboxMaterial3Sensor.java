/*
 * Picks which transformation the single Checkbox sensor of the base class carries, by the
 * Material3 version resolved once from the class resolver in the constructor. createTransformation
 * runs on each getSensors call and builds a new instance every time.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3.ComposeReplayCheckboxTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3.ComposeReplayCheckboxTransformation_1_4;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial3;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial3Version;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * Instruments the Checkbox function of androidx.compose.material3.CheckboxKt. Material3 1.4 wraps
 * the onCheckedChange parameter (ComposeReplayCheckboxTransformation_1_4); other versions wrap the
 * click lambda the function creates (ComposeReplayCheckboxTransformation).
 */
public class SessionReplayCheckboxMaterial3Sensor extends SessionReplaySingleMethodSensor {

    private static final String CHECKBOX_SOURCE = "androidx.compose.material3.CheckboxKt";
    /**
     * Unlike the Compose Material Checkbox, CheckboxColors comes before MutableInteractionSource
     * here, so the two descriptors are not interchangeable.
     */
    private static final String CHECKBOX_DESCRIPTION = "(ZLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLandroidx/compose/material3/CheckboxColors;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/runtime/Composer;II)V";

    private final ComposeMaterial3Version composeMaterial3Version;

    public SessionReplayCheckboxMaterial3Sensor(ClassResolver classResolver) {
        super(classResolver, CHECKBOX_SOURCE, "Checkbox", CHECKBOX_DESCRIPTION, KT_FUNCTION);
        // Set after super returns, which works because the base constructor never calls
        // createTransformation.
        composeMaterial3Version = ComposeMaterial3.getVersion(classResolver);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // Only an exact V1_4 match chooses the parameter-wrapping form. Every other version value
        // gets the click-lambda form.
        if (composeMaterial3Version == ComposeMaterial3Version.V1_4) {
            return new ComposeReplayCheckboxTransformation_1_4(classResolver);
        }
        return new ComposeReplayCheckboxTransformation(classResolver);
    }
}
