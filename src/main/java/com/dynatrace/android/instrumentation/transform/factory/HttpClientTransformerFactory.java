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
 * Reroutes the app's Apache HttpClient requests through the agent's HttpClientCallback: each
 * HttpClient.execute overload that returns the HttpResponse becomes a static
 * HttpClientCallback.execute taking the client first, so the agent can tag and time the request.
 */
public class HttpClientTransformerFactory implements TransformerFactory {

    private static final String HTTP_CLIENT = "org.apache.http.client.HttpClient";

    /**
     * The argument lists of the execute overloads that are rerouted.
     */
    private static final String[] EXECUTE_ARGUMENTS = {
            "Lorg/apache/http/client/methods/HttpUriRequest;",
            "Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;",
            "Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;",
            "Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;"
    };

    private static final String HTTP_RESPONSE = "Lorg/apache/http/HttpResponse;";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        for (String arguments : EXECUTE_ARGUMENTS) {
            instructionSensors.add(generateExecuteSensor(classResolver, arguments));
        }

        return new DefaultSubTransformer("HttpClientTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    /**
     * The client is the receiver, already first on the stack, so the static replacement takes it
     * as its first parameter and the call is swapped in place.
     */
    private SensorGroup<InstructionSensor> generateExecuteSensor(ClassResolver classResolver, String arguments) {
        return new SensorGroupImpl<>(
                classResolver.resolveClass(HTTP_CLIENT),
                new ReplaceInstructionSensor(
                        MethodInstruction.createPublicMethodInstruction(
                                Utils.dotToSlash(HTTP_CLIENT), "execute", "(" + arguments + ")" + HTTP_RESPONSE),
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(Constants.APACHE_CALLBACK_DYNATRACE),
                                "execute",
                                "(L" + Utils.dotToSlash(HTTP_CLIENT) + ";" + arguments + ")" + HTTP_RESPONSE)));
    }
}
