package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationPresetSensorFactory;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Bakes the build's configuration into the agent: the getters of the agent's ConfigurationPreset
 * return the values of the PresetConfiguration, and, when auto-start is on, the agent's start-up
 * configuration method returns the configuration built by AutoStartTransformation. Without a
 * builder configuration that method keeps its body, so starting the agent is left to the app.
 */
public class AgentConfigurationTransformerFactory implements TransformerFactory {

    private static final String CONFIGURATION_FACTORY_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";
    private static final String AUTO_START_CONFIGURATION_METHOD = "getAutoStartConfiguration";
    private static final String AUTO_START_CONFIGURATION_DESC = "()Lcom/dynatrace/android/agent/conf/Configuration;";

    private final AutoStartTransformation.BuilderConfiguration builderConfiguration;
    private final PresetConfiguration presetConfiguration;

    /**
     * builderConfiguration is null when auto-start is disabled.
     */
    public AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration builderConfiguration,
                                                PresetConfiguration presetConfiguration) {
        this.builderConfiguration = builderConfiguration;
        this.presetConfiguration = presetConfiguration;
    }

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(new ConfigurationPresetSensorFactory(presetConfiguration).generateConfigurationPresetSensor());
        if (builderConfiguration != null) {
            sensors.add(generateAutoStartSensor());
        }
        return new DefaultSubTransformer("AgentConfigurationTransformer", new ArrayList<>(), sensors, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        // Both targets live in the agent's own packages, which the default filters exclude.
        List<String> classes = new ArrayList<>();
        classes.add(ConfigurationPresetSensorFactory.CONFIG_PRESET_CLASS);
        if (builderConfiguration != null) {
            classes.add(CONFIGURATION_FACTORY_CLASS);
        }
        return classes;
    }

    /**
     * Matches the static ConfigurationFactory.getAutoStartConfiguration() and replaces its body.
     */
    private SensorGroup<MethodSensor> generateAutoStartSensor() {
        MethodInfo methodInfo = new MethodInfo(AUTO_START_CONFIGURATION_METHOD, AUTO_START_CONFIGURATION_DESC,
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                classInfo -> CONFIGURATION_FACTORY_CLASS.equals(classInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(methodInfo, new AutoStartTransformation(builderConfiguration))});
    }
}
