/*
 * Builds a sub-transformer that rewrites one method of the agent's configuration class so that it
 * no longer computes its answer. generateTransformer wraps a single method-sensor group in a
 * DefaultSubTransformer that has no instruction sensors. The group's predicate picks the class by
 * its exact name, its one method sensor picks isNewSecondaryServiceEnabled with descriptor ()Z,
 * and the nested transformation swaps that body for a constant true.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;

/**
 * Session Replay New Secondary Service TransformerFactory.
 */
public class SessionReplayNewSecondaryServiceTransformerFactory implements TransformerFactory {

    /**
     * Dotted class name that serves twice: as the exact-match key for the sensor group and as the
     * only entry that mandatoryClasses reports.
     */
    private static final String CONFIGURATION_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(generateEnableNewSecondaryServiceSensor());

        // The empty first list fills the instruction-sensor slot and the sensor group goes in the
        // method-sensor slot, the same argument order the other replay factories use.
        return new DefaultSubTransformer("SessionReplayNewSecondaryServiceTransformer", new ArrayList<>(),
                sensors, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        // List.of yields an immutable one-element list.
        return List.of(CONFIGURATION_CLASS);
    }

    private SensorGroup<MethodSensor> generateEnableNewSecondaryServiceSensor() {
        // Matches the static ConfigurationFactory.isNewSecondaryServiceEnabled()
        MethodInfo methodInfo = new MethodInfo("isNewSecondaryServiceEnabled", "()Z",
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, null, new ArrayList<>());
        // The predicate compares the full dotted name with equals, so only ConfigurationFactory
        // itself matches and any other class, a subclass included, is left untouched.
        return new SensorGroupImpl<>(
                otherClassInfo -> CONFIGURATION_CLASS.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(methodInfo, new NewSecondaryServiceTransformation())});
    }

    /**
     * Transformation that replaces the getter body so that it always returns true.
     */
    private static class NewSecondaryServiceTransformation implements MethodTransformation {

        @Override
        public void transformMethod(MethodNode methodNode, int startParameterIndex) {
            // Generate: return true;
            // The original body is discarded, not wrapped, so every caller gets true.
            // startParameterIndex is unused because the getter takes no arguments.
            Utils.replaceGetterInstructions(methodNode.instructions, true);
        }
    }
}
