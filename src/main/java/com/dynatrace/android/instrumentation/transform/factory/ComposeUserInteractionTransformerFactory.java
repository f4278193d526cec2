package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.compose.userinteraction.AndroidComposeViewSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Hooks AndroidComposeView.onAttach and onDetach with the sensors of AndroidComposeViewSensor, so
 * the agent's UserInteractionsApi learns of the layout nodes it finds user interactions on.
 * onPostAttach, the method newer Compose versions added, is left to
 * ComposeUserInteractionNewMethodsFactory.
 */
public class ComposeUserInteractionTransformerFactory implements TransformerFactory {

    private static final String ANDROID_COMPOSE_VIEW = "androidx.compose.ui.platform.AndroidComposeView";
    private static final String ON_POST_ATTACH_FUNCTION_NAME = "onPostAttach";
    private static final String ON_POST_ATTACH_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        return new DefaultSubTransformer("ComposeUserInteractionTransformer", new ArrayList<>(),
                List.of(androidComposeViewSensors(classResolver, false)), classResolver);
    }

    /**
     * The sensors of AndroidComposeViewSensor for onPostAttach (newMethods true) or for the other
     * methods.
     */
    static SensorGroup<MethodSensor> androidComposeViewSensors(ClassResolver classResolver, boolean newMethods) {
        AndroidComposeViewSensor viewSensor = new AndroidComposeViewSensor();
        ClassInfo view = classResolver.resolveClass(ANDROID_COMPOSE_VIEW);
        List<MethodSensor> sensors = viewSensor.getSensors().stream()
                .filter(sensor -> sensor.matchMethod(view, ON_POST_ATTACH_FUNCTION_NAME, ON_POST_ATTACH_DESCRIPTION, false) == newMethods)
                .collect(Collectors.toList());
        return new SensorGroupImpl<>(viewSensor::matchClass, sensors);
    }
}
