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
 * Reroutes the app's calls that send a request or read a response of an HttpURLConnection through
 * the agent's Callback, so it can tag the request before it leaves and time it until the response
 * is read. Each call is replaced by a static call of the same name that takes the connection
 * first:
 *      connection.getResponseCode()  ->  Callback.getResponseCode(connection)
 */
public class HttpUrlConnectionTransformerFactory implements TransformerFactory {

    private static final String HTTP_URL_CONNECTION = "java.net.HttpURLConnection";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateReplaceSensor(classResolver, "connect", "()V"));
        instructionSensors.add(generateReplaceSensor(classResolver, "getOutputStream", "()Ljava/io/OutputStream;"));
        instructionSensors.add(generateReplaceSensor(classResolver, "getInputStream", "()Ljava/io/InputStream;"));
        instructionSensors.add(generateReplaceSensor(classResolver, "getResponseCode", "()I"));

        return new DefaultSubTransformer("HttpUrlConnectionTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    /**
     * The receiver already sits first on the stack, where the static replacement expects the
     * connection, so the call is swapped in place.
     */
    private SensorGroup<InstructionSensor> generateReplaceSensor(ClassResolver classResolver, String name, String desc) {
        return new SensorGroupImpl<>(
                classResolver.resolveClass(HTTP_URL_CONNECTION),
                new ReplaceInstructionSensor(
                        MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(HTTP_URL_CONNECTION), name, desc),
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(Constants.CALLBACK_DYNATRACE),
                                name,
                                "(L" + Utils.dotToSlash(HTTP_URL_CONNECTION) + ";" + desc.substring(1))));
    }
}
