package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates SubTransformer containing an InstructionSensor for tracking state changes of compound
 * buttons (check boxes, switches, radio buttons): calls to
 * CompoundButton.setOnCheckedChangeListener are rerouted through
 * InstrumentorApi.setOnCheckedChangeListener.
 */
public class SessionReplayCompoundButtonTransformerFactory implements TransformerFactory {

    private static final String COMPOUND_BUTTON_CLASS = "android.widget.CompoundButton";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Stays empty: the framework CompoundButton is not rewritten, only the calls to it.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(replaceSetOnCheckedChangeListenerSensor(classResolver));

        return new DefaultSubTransformer("SessionReplayCompoundButtonTransformer",
                instructionSensors, methodSensors, classResolver);
    }

    private SensorGroup<InstructionSensor> replaceSetOnCheckedChangeListenerSensor(ClassResolver classResolver) {
        // Receiver and listener already sit in the order the static (CompoundButton,
        // OnCheckedChangeListener) method expects. The original call is no longer emitted, so
        // setting the listener, which then sees every state change, is left to InstrumentorApi.
        ReplaceInstructionSensor sensor = new ReplaceInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(COMPOUND_BUTTON_CLASS),
                        "setOnCheckedChangeListener",
                        "(Landroid/widget/CompoundButton$OnCheckedChangeListener;)V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(Constants.SESSION_REPLAY_INSTRUMENTOR_API),
                        "setOnCheckedChangeListener",
                        "(Landroid/widget/CompoundButton;Landroid/widget/CompoundButton$OnCheckedChangeListener;)V"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(COMPOUND_BUTTON_CLASS),
                new InstructionSensor[]{sensor}
        );
    }
}
