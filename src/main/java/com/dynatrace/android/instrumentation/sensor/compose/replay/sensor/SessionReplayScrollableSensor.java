package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

/**
 * The scroll sensor for Compose UI before 1.8: hooks Modifier.scrollable, in the overload with an
 * OverscrollEffect that scroll modifiers and lazy layouts build on. At method start the receiver
 * Modifier, the ScrollableState and the Orientation are passed to onScrollable of the resolved
 * instrumentor API. The 1.8 and 1.10 scroll sensors extend this one with their own function; all
 * three take these three values first.
 */
public class SessionReplayScrollableSensor extends SessionReplaySingleMethodSensor {

    private static final String SCROLLABLE_SOURCE = "androidx.compose.foundation.gestures.ScrollableKt";
    private static final String SCROLLABLE_FUNCTION_NAME = "scrollable";
    private static final String SCROLLABLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/gestures/ScrollableState;Landroidx/compose/foundation/gestures/Orientation;Landroidx/compose/foundation/OverscrollEffect;ZZLandroidx/compose/foundation/gestures/FlingBehavior;Landroidx/compose/foundation/interaction/MutableInteractionSource;)Landroidx/compose/ui/Modifier;";
    /**
     * Loading per this descriptor pushes only the leading three parameters.
     */
    private static final String ON_SCROLLABLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/gestures/ScrollableState;Landroidx/compose/foundation/gestures/Orientation;)V";

    public SessionReplayScrollableSensor(ClassResolver classResolver) {
        this(classResolver, SCROLLABLE_SOURCE, SCROLLABLE_FUNCTION_NAME, SCROLLABLE_DESCRIPTION);
    }

    protected SessionReplayScrollableSensor(ClassResolver classResolver, String className, String methodName, String description) {
        super(classResolver, className, methodName, description, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return callAtStart("onScrollable", ON_SCROLLABLE_DESCRIPTION, ParameterInstructionProvider.withAllParameters(ON_SCROLLABLE_DESCRIPTION));
    }
}
