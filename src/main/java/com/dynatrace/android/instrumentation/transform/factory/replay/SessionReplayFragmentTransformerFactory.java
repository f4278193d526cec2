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
 * Creates SubTransformer containing InstructionSensors for tracking fragments shown and hidden:
 * calls to FragmentTransaction.show(Fragment) and hide(Fragment) are rerouted through
 * InstrumentorApi.onFragmentShow and onFragmentHide.
 */
public class SessionReplayFragmentTransformerFactory implements TransformerFactory {

    private static final String FRAGMENT_TRANSACTION_CLASS = "androidx.fragment.app.FragmentTransaction";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Stays empty: FragmentTransaction itself is not rewritten, only the calls to it.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(replaceFragmentTransactionSensor(classResolver, "show", "onFragmentShow"));
        instructionSensors.add(replaceFragmentTransactionSensor(classResolver, "hide", "onFragmentHide"));

        return new DefaultSubTransformer("SessionReplayFragmentTransformer",
                instructionSensors, methodSensors, classResolver);
    }

    /**
     * Replaces each transaction.show(fragment) or hide(fragment) call with
     * InstrumentorApi.onFragmentShow(transaction, fragment) or onFragmentHide(...).
     */
    private SensorGroup<InstructionSensor> replaceFragmentTransactionSensor(ClassResolver classResolver,
                                                                            String name, String hook) {
        // The transaction takes the receiver's place as the first parameter, so the stack stays as
        // it is. The hook returns the transaction like the original call, so chained calls after it
        // still work; performing show or hide is left to InstrumentorApi.
        ReplaceInstructionSensor sensor = new ReplaceInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(FRAGMENT_TRANSACTION_CLASS),
                        name,
                        "(Landroidx/fragment/app/Fragment;)Landroidx/fragment/app/FragmentTransaction;"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(Constants.SESSION_REPLAY_INSTRUMENTOR_API),
                        hook,
                        "(Landroidx/fragment/app/FragmentTransaction;Landroidx/fragment/app/Fragment;)"
                                + "Landroidx/fragment/app/FragmentTransaction;"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(FRAGMENT_TRANSACTION_CLASS),
                new InstructionSensor[]{sensor}
        );
    }
}
