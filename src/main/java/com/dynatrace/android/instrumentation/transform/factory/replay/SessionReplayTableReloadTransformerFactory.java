/*
 * Each generateTransformer call builds a DefaultSubTransformer with no method sensors and a single
 * instruction sensor group. That group pairs the adapter class, resolved through the given
 * ClassResolver, with a sensor that matches call sites of the adapter's no-argument
 * notifyDataSetChanged. Because the sensor inserts before the match rather than replacing it, the
 * original notifyDataSetChanged call stays in place, and the adapter still refreshes right after
 * the callback has run.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates SubTransformer containing an InstructionSensor for tracking list and table reloads:
 * before each call to RecyclerView.Adapter.notifyDataSetChanged()
 * RecyclerViewCallback.onDataSetChanged(adapter) is inserted.
 */
public class SessionReplayTableReloadTransformerFactory implements TransformerFactory {

    /**
     * This is the binary name of a nested class. dotToSlash swaps only the dots, so the owner
     * becomes androidx/recyclerview/widget/RecyclerView$Adapter, the same internal name used in
     * the hook's parameter descriptor.
     */
    private static final String RECYCLER_VIEW_ADAPTER_CLASS = "androidx.recyclerview.widget.RecyclerView$Adapter";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Stays empty: the adapter itself is not rewritten, only the calls to it.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        // Any exception from resolveClass inside the helper passes straight out, as
        // generateTransformer declares throws Exception.
        instructionSensors.add(generateNotifyDataSetChangedInstructionSensor(classResolver));

        // The name comes first, then the instruction sensor list, then the empty method sensor
        // list; the resolver is handed on as well.
        return new DefaultSubTransformer("SessionReplayTableReloadTransformer",
                instructionSensors, methodSensors, classResolver);
    }

    /**
     * Inserts a call before each notifyDataSetChanged() call:
     * RecyclerViewCallback.onDataSetChanged(adapter);
     */
    private SensorGroup<InstructionSensor> generateNotifyDataSetChangedInstructionSensor(ClassResolver classResolver) {
        // notifyDataSetChanged() takes no arguments, so the adapter receiver is the hook's only
        // parameter.
        InsertBeforeInstructionSensor sensor = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(RECYCLER_VIEW_ADAPTER_CLASS),
                        "notifyDataSetChanged",
                        "()V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(Constants.RECYCLER_VIEW_CALLBACK),
                        "onDataSetChanged",
                        "(Landroidx/recyclerview/widget/RecyclerView$Adapter;)V"
                )
        );

        // The group holds exactly one sensor, in a one-element array, tied to the resolved adapter
        // class.
        return new SensorGroupImpl<>(
                classResolver.resolveClass(RECYCLER_VIEW_ADAPTER_CLASS),
                new InstructionSensor[]{sensor}
        );
    }
}
