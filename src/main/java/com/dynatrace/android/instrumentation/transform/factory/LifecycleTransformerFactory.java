package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Lets the lifecycle methods of the app's activities (onCreate, onStart, onResume) and of its
 * Application (onCreate) report their entry and exit to the agent's Callback, with the component
 * itself: Callback.onCreate(activity) at entry, Callback.onCreateExit(activity) at every exit. A
 * class that doesn't override such a method gets an override that calls super. Whether the agent
 * monitors them is decided by the preset flags, not here.
 */
public class LifecycleTransformerFactory implements TransformerFactory {

    private static final String ACTIVITY = "android.app.Activity";
    private static final String APPLICATION = "android.app.Application";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> sensors = new ArrayList<>();
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass(ACTIVITY),
                generateLifecycleSensor(ACTIVITY, "onCreate", "(Landroid/os/Bundle;)V", Opcodes.ACC_PROTECTED),
                generateLifecycleSensor(ACTIVITY, "onStart", "()V", Opcodes.ACC_PROTECTED),
                generateLifecycleSensor(ACTIVITY, "onResume", "()V", Opcodes.ACC_PROTECTED)));
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass(APPLICATION),
                generateLifecycleSensor(APPLICATION, "onCreate", "()V", Opcodes.ACC_PUBLIC)));

        return new LifecycleSubTransformer("LifecycleTransformer", sensors);
    }

    /**
     * access is the framework method's, which an added override keeps.
     */
    private MandatoryMethodSensor generateLifecycleSensor(String component, String name, String desc, int access) {
        String hookDesc = "(L" + Utils.dotToSlash(component) + ";)V";
        return new MandatoryMethodSensorImpl(
                new MethodInfo(name, desc, access, null, new ArrayList<>()),
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(Constants.CALLBACK_DYNATRACE), name, hookDesc),
                        ParameterInstructionProvider.withThis()),
                new ExitMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(Constants.CALLBACK_DYNATRACE), name + "Exit", hookDesc),
                        ParameterInstructionProvider.withThis()));
    }
}
