package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Hands every touch event of the app's activities to the agent before the activity dispatches
 * it: Activity.dispatchTouchEvent(MotionEvent) starts with Callback.dispatchTouchEvent(activity,
 * event). An activity that doesn't override the method gets an override that calls super. Used
 * for plain Android apps only, whose screens are made of Views.
 */
public class UserInteractionTransformerFactory implements TransformerFactory {

    private static final String ACTIVITY = "android.app.Activity";
    private static final String DISPATCH_TOUCH_EVENT_DESC = "(Landroid/view/MotionEvent;)Z";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> sensors = new ArrayList<>();
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass(ACTIVITY), generateDispatchTouchEventSensor()));

        return new LifecycleSubTransformer("UserInteractionTransformer", sensors);
    }

    private MandatoryMethodSensor generateDispatchTouchEventSensor() {
        MethodInfo methodInfo = new MethodInfo("dispatchTouchEvent", DISPATCH_TOUCH_EVENT_DESC, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new MandatoryMethodSensorImpl(methodInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(Constants.CALLBACK_DYNATRACE),
                                "dispatchTouchEvent",
                                "(Landroid/app/Activity;Landroid/view/MotionEvent;)V"),
                        // The activity (slot 0), then the event (the first parameter).
                        (instructions, startParameterIndex) -> {
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                            instructions.add(new VarInsnNode(Opcodes.ALOAD, startParameterIndex));
                        }));
    }
}
