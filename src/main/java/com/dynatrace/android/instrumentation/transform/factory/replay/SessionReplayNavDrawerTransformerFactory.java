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
 * Creates SubTransformer containing an InstructionSensor for tracking navigation drawers opening
 * and closing: calls to DrawerLayout.addDrawerListener are rerouted through
 * InstrumentorApi.addDrawerListener.
 */
public class SessionReplayNavDrawerTransformerFactory implements TransformerFactory {

    private static final String DRAWER_LAYOUT_CLASS = "androidx.drawerlayout.widget.DrawerLayout";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Stays empty: DrawerLayout itself is not rewritten, only the calls to it.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(replaceAddDrawerListenerSensor(classResolver));

        return new DefaultSubTransformer("SessionReplayNavDrawerTransformer",
                instructionSensors, methodSensors, classResolver);
    }

    private SensorGroup<InstructionSensor> replaceAddDrawerListenerSensor(ClassResolver classResolver) {
        // Receiver and listener keep their stack order for the static (DrawerLayout,
        // DrawerListener) method. Adding the listener, and watching the drawer open and close, is
        // left to InstrumentorApi.
        ReplaceInstructionSensor sensor = new ReplaceInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(DRAWER_LAYOUT_CLASS),
                        "addDrawerListener",
                        "(Landroidx/drawerlayout/widget/DrawerLayout$DrawerListener;)V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(Constants.SESSION_REPLAY_INSTRUMENTOR_API),
                        "addDrawerListener",
                        "(Landroidx/drawerlayout/widget/DrawerLayout;Landroidx/drawerlayout/widget/DrawerLayout$DrawerListener;)V"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(DRAWER_LAYOUT_CLASS),
                new InstructionSensor[]{sensor}
        );
    }
}
