package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;

/**
 * Base of the Compose session replay sensors that hook one method of one class. The class is
 * matched by its dotted name, and getSensors returns one sensor for the method, with the
 * transformation the subclass creates.
 */
public abstract class SessionReplaySingleMethodSensor implements SensorGroup<MethodSensor> {

    /**
     * Kotlin file-level functions are public static final methods of the file's Kt class; internal
     * ones compile to public too.
     */
    protected static final int KT_FUNCTION = ACC_PUBLIC | ACC_STATIC | ACC_FINAL;

    protected final ClassResolver classResolver;
    /**
     * Resolved once, from the Compose UI library found through the class resolver.
     */
    protected final String instrumentorApi;

    private final String className;
    private final MethodInfo methodInfo;

    protected SessionReplaySingleMethodSensor(ClassResolver classResolver, String className, String methodName, String description, int access) {
        this.classResolver = classResolver;
        this.instrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
        this.className = className;
        this.methodInfo = new MethodInfo(methodName, description, access, null, new ArrayList<>());
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return className.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        // A new transformation is created on each call, so every sensor list gets its own instance.
        return List.of(new MethodSensorImpl(methodInfo, createTransformation()));
    }

    protected abstract MethodTransformation createTransformation();

    /**
     * Calls the static apiMethod of the instrumentor API at method start, with the arguments the
     * provider pushes.
     */
    protected MethodTransformation callAtStart(String apiMethod, String apiDescription, ParameterInstructionProvider parameters) {
        return new StartMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi), apiMethod, apiDescription),
                parameters);
    }
}
