/*
 * Chooses, by the Compose Material version resolved from the class resolver, which click-wrapping
 * transformation the single Checkbox sensor of the base class carries. The version is read once in
 * the constructor. createTransformation runs on every getSensors call and builds a new
 * transformation each time.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material.ComposeReplayCheckboxTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material.ComposeReplayCheckboxTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterialVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * Instruments the Checkbox function of androidx.compose.material.CheckboxKt. Compose Material 1.9
 * and later wrap the onCheckedChange parameter (ComposeReplayCheckboxTransformation_1_9); older
 * versions wrap the click lambda the function creates (ComposeReplayCheckboxTransformation).
 */
public class SessionReplayCheckboxSensor extends SessionReplaySingleMethodSensor {

    private static final String CHECKBOX_SOURCE = "androidx.compose.material.CheckboxKt";
    /**
     * Matches Checkbox(checked, onCheckedChange, modifier, enabled, interactionSource, colors),
     * followed by the Composer and the two int parameters the Compose compiler appends.
     */
    private static final String CHECKBOX_DESCRIPTION = "(ZLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/CheckboxColors;Landroidx/compose/runtime/Composer;II)V";

    private final ComposeMaterialVersion composeMaterialVersion;

    public SessionReplayCheckboxSensor(ClassResolver classResolver) {
        super(classResolver, CHECKBOX_SOURCE, "Checkbox", CHECKBOX_DESCRIPTION, KT_FUNCTION);
        // Assigned after super returns. The base constructor never calls createTransformation, so
        // the field is set before any transformation is built.
        composeMaterialVersion = ComposeMaterial.getVersion(classResolver);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // Only these two versions pick the 1.9 transformation. Any other value, including older
        // versions, falls through to the click-lambda form.
        if (composeMaterialVersion == ComposeMaterialVersion.V1_9 || composeMaterialVersion == ComposeMaterialVersion.V1_10) {
            return new ComposeReplayCheckboxTransformation_1_9(classResolver);
        }
        return new ComposeReplayCheckboxTransformation(classResolver);
    }
}
