package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reroutes the app's OkHttp 3 and 4 requests through the agent's OkCallback: every
 * OkHttpClient.newCall(Request) call becomes OkCallback.newCall(client, request), which hands back
 * the Call for a request the agent has tagged and times. Both OkHttp versions share the class
 * names and this descriptor.
 */
public class OkHttpTransformerFactory implements TransformerFactory {

    private static final String OK_HTTP_CLIENT = "okhttp3.OkHttpClient";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateNewCallSensor(classResolver));

        return new DefaultSubTransformer("OkHttpTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    /**
     * Client and request already sit on the stack in the order of the static (OkHttpClient,
     * Request) replacement, which returns the Call like the original.
     */
    private SensorGroup<InstructionSensor> generateNewCallSensor(ClassResolver classResolver) {
        return new SensorGroupImpl<>(
                classResolver.resolveClass(OK_HTTP_CLIENT),
                new ReplaceInstructionSensor(
                        MethodInstruction.createPublicMethodInstruction(
                                Utils.dotToSlash(OK_HTTP_CLIENT), "newCall", "(Lokhttp3/Request;)Lokhttp3/Call;"),
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(Constants.OKCALLBACK_DYNATRACE),
                                "newCall",
                                "(Lokhttp3/OkHttpClient;Lokhttp3/Request;)Lokhttp3/Call;")));
    }
}
