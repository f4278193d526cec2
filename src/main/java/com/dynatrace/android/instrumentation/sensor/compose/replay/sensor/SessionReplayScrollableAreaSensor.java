/*
 * Hooks Modifier.scrollableArea through the protected constructor of
 * SessionReplayScrollableSensor, which marks it as a public static final Kotlin file function. The
 * inherited createTransformation then reports each call with onScrollable.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;

/**
 * The scroll sensor for Compose UI 1.10 and later, where scrollable containers are built by
 * Modifier.scrollableArea. Reports like SessionReplayScrollableSensor.
 */
public class SessionReplayScrollableAreaSensor extends SessionReplayScrollableSensor {

    private static final String SCROLLABLE_AREA_SOURCE = "androidx.compose.foundation.ScrollableAreaKt";
    private static final String SCROLLABLE_AREA_FUNCTION_NAME = "scrollableArea";
    /**
     * The first three parameters, Modifier, ScrollableState and Orientation, are the same as in
     * scrollable, so the inherited three-parameter load reads the same slots 0 to 2. The trailing
     * BringIntoViewSpec is never loaded.
     */
    private static final String SCROLLABLE_AREA_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/gestures/ScrollableState;Landroidx/compose/foundation/gestures/Orientation;Landroidx/compose/foundation/OverscrollEffect;ZZLandroidx/compose/foundation/gestures/FlingBehavior;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/gestures/BringIntoViewSpec;)Landroidx/compose/ui/Modifier;";

    public SessionReplayScrollableAreaSensor(ClassResolver classResolver) {
        super(classResolver, SCROLLABLE_AREA_SOURCE, SCROLLABLE_AREA_FUNCTION_NAME, SCROLLABLE_AREA_DESCRIPTION);
    }
}
