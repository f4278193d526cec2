/*
 * Hooks Modifier.scrollingContainer as a public static final Kotlin file function, through the
 * protected constructor of SessionReplayScrollableSensor, and keeps its onScrollable
 * transformation unchanged.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;

/**
 * The scroll sensor for Compose UI 1.8 and 1.9, where scrollable containers are built by the
 * internal Modifier.scrollingContainer. Reports like SessionReplayScrollableSensor.
 */
public class SessionReplayScrollingContainerSensor extends SessionReplayScrollableSensor {

    private static final String SCROLLING_CONTAINER_SOURCE = "androidx.compose.foundation.ScrollingContainerKt";
    private static final String SCROLLING_CONTAINER_FUNCTION_NAME = "scrollingContainer";
    /**
     * Here OverscrollEffect comes after the booleans, FlingBehavior and interaction source, unlike
     * in scrollable. That order does not matter because only slots 0 to 2, the Modifier,
     * ScrollableState and Orientation, are passed on.
     */
    private static final String SCROLLING_CONTAINER_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/gestures/ScrollableState;Landroidx/compose/foundation/gestures/Orientation;ZZLandroidx/compose/foundation/gestures/FlingBehavior;Landroidx/compose/foundation/interaction/MutableInteractionSource;ZLandroidx/compose/foundation/OverscrollEffect;Landroidx/compose/foundation/gestures/BringIntoViewSpec;)Landroidx/compose/ui/Modifier;";

    public SessionReplayScrollingContainerSensor(ClassResolver classResolver) {
        super(classResolver, SCROLLING_CONTAINER_SOURCE, SCROLLING_CONTAINER_FUNCTION_NAME, SCROLLING_CONTAINER_DESCRIPTION);
    }
}
