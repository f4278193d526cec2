/*
 * Instruments the navigation controller so that both navigating to a destination and popping the
 * back stack are reported, at method start, to static methods on a fixed compose instrumentor API
 * class. No class resolver is involved, so the same API class name is used regardless of library
 * version. `matchClass` accepts only the controller class by dotted name. `getSensors` builds two
 * independent sensors, one per targeted method, each time it is called.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ALOAD;

public class SessionReplayNavControllerSensor implements SensorGroup<MethodSensor> {

    private static final String NAV_CONTROLLER_SOURCE = "androidx.navigation.NavController";

    private static final String NAVIGATE_FUNCTION_NAME = "navigate";
    /**
     * Four reference parameters (destination, bundle, options and navigator extras) and a void
     * result.
     */
    private static final String NAVIGATE_FUNCTION_DESCRIPTION = "(Landroidx/navigation/NavDestination;Landroid/os/Bundle;Landroidx/navigation/NavOptions;Landroidx/navigation/Navigator$Extras;)V";

    private static final String POP_BACKSTACK_FUNCTION_NAME = "popBackStackInternal";
    /**
     * Three reference parameters plus a boolean and a Kotlin one-argument function, with a void
     * result.
     */
    private static final String POP_BACKSTACK_FUNCTION_DESCRIPTION = "(Landroidx/navigation/Navigator;Landroidx/navigation/NavBackStackEntry;ZLkotlin/jvm/functions/Function1;)V";

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return NAV_CONTROLLER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        MethodSensor navigateMethodSensor = generateNavControllerNavigateSensor();
        MethodSensor popBackStackMethodSensor = generateNavControllerPopBackStackSensor();
        // Order in the list is navigate first, then pop back stack; each sensor works on a
        // different method, so neither depends on the other.
        return List.of(navigateMethodSensor, popBackStackMethodSensor);
    }

    private MethodSensor generateNavControllerNavigateSensor() {

        // Targets the `navigate` overload with the exact descriptor above, declared with private
        // and final flags.
        MethodInfo methodInfo = new MethodInfo(NAVIGATE_FUNCTION_NAME, NAVIGATE_FUNCTION_DESCRIPTION, ACC_PRIVATE | ACC_FINAL, null, new ArrayList<>());

        // Inserts a call to `onNavControllerNavigate` at method start. The single argument is the
        // reference loaded from local slot 0.
        final MethodTransformation navigateMethodTransformation =
                new StartMethodTransformation(
                    MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                            "onNavControllerNavigate",
            "(Landroidx/navigation/NavDestination;)V"),
                    ParameterInstructionProvider.withCustomParameter(ALOAD, 0)
                );

        return new MethodSensorImpl(methodInfo, navigateMethodTransformation);
    }

    private MethodSensor generateNavControllerPopBackStackSensor() {
        // Targets `popBackStackInternal` with the descriptor above and private and final flags.
        MethodInfo methodInfo = new MethodInfo(POP_BACKSTACK_FUNCTION_NAME, POP_BACKSTACK_FUNCTION_DESCRIPTION, ACC_PRIVATE | ACC_FINAL, null, new ArrayList<>());

        // Inserts a call to `onNavControllerPopBackStack` at method start. The single argument is
        // the reference loaded from local slot 1.
        final MethodTransformation popBackStackMethodTransformation =
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"),
                                "onNavControllerPopBackStack",
                                "(Landroidx/navigation/NavBackStackEntry;)V"),
                        ParameterInstructionProvider.withCustomParameter(ALOAD, 1)
                );

        return new MethodSensorImpl(methodInfo, popBackStackMethodTransformation);
    }
}
