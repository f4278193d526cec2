/*
 * Hooks the Compose NestedScrollDispatcher class so that its post-scroll and post-fling dispatch
 * methods each call a static method of an instrumentor API class at their start. matchClass
 * selects the class by its dotted name, and getSensors returns one method sensor per target
 * method, both calling into the API class name resolved once from the ClassResolver in the
 * constructor.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;

public class NestedScrollDispatcherSensor implements SensorGroup<MethodSensor> {

    private static final String NESTED_SCROLL_DISPATCHER_SOURCE = "androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher";
    private static final String SCROLL_POST_FUNCTION_NAME = "dispatchPostScroll-DzOQY0M";
    /**
     * Takes two longs and an int and returns a long; the name and descriptor together must match
     * the bytecode exactly for the target method to be found.
     */
    private static final String SCROLL_POST_DESCRIPTION = "(JJI)J";
    private static final String FLING_POST_FUNCTION_NAME = "dispatchPostFling-RZ2iAVY";
    /**
     * Compiled form of a Kotlin suspend function: a Continuation is appended as the last parameter
     * and the return type becomes Object.
     */
    private static final String FLING_POST_DESCRIPTION = "(JJLkotlin/coroutines/Continuation;)Ljava/lang/Object;";

    /**
     * A dotted class name from ComposeUi; each sensor converts it with dotToSlash because method
     * instructions need the slash form.
     */
    private final String instrumentorApi;
    public NestedScrollDispatcherSensor(ClassResolver classResolver) {
        instrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
    }

    @Override
    public boolean matchClass(final ClassInfo classInfo) {
        return NESTED_SCROLL_DISPATCHER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        return List.of(
                generateOnPostScrollSensor(),
                generateOnPostFlingSensor()
        );
    }

    /**
     * The parameter provider is given (J)V, the callee's descriptor, rather than the hooked
     * (JJI)J, so one long is loaded for the injected onPostScroll call.
     */
    private MethodSensor generateOnPostScrollSensor() {
        final MethodInfo postScrollInfo = new MethodInfo(SCROLL_POST_FUNCTION_NAME, SCROLL_POST_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                postScrollInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi), "onPostScroll", "(J)V"),
                        ParameterInstructionProvider.withAllParameters("(J)V")
                )
        );
    }

    /**
     * The callee onPostFling takes no arguments, so no parameter provider is passed and nothing is
     * loaded before the call.
     */
    private MethodSensor generateOnPostFlingSensor() {
        final MethodInfo postFlingInfo = new MethodInfo(FLING_POST_FUNCTION_NAME, FLING_POST_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                postFlingInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi), "onPostFling", "()V"),
                        null
                )
        );
    }
}
