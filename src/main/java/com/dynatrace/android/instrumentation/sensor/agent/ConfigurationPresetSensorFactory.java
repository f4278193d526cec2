/*
 * Builds a sensor group that matches only the ConfigurationPreset class and rewrites its getters
 * to return constants taken from a PresetConfiguration, so build-time settings are baked into the
 * bytecode. Each sensor pairs a MethodInfo key (getter name plus descriptor) with a transformation
 * that replaces the getter's instructions through Utils. Most values are read from the
 * configuration when a transformation runs. Whether the two session replay getters are included is
 * decided when the list is built. The instrumentation flavor is an enum, so it goes through a
 * translation and a separate enum-replacement helper.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

public class ConfigurationPresetSensorFactory {

    /**
     * Class names in dotted form. The group predicate compares CONFIG_PRESET_CLASS with
     * ClassInfo.getName(), so that name must also be dotted.
     */
    public static final String CONFIG_PRESET_CLASS = "com.dynatrace.android.agent.conf.ConfigurationPreset";
    public static final String INSTRUMENTATION_FLAVOR_CLASS = "com.dynatrace.agent.common.InstrumentationFlavor";

    /**
     * JVM descriptors need slash-separated internal names, giving the form ()L<internal name of
     * InstrumentationFlavor>;.
     */
    public static final String INSTR_FLAVOR_DESC = "()L" + Utils.dotToSlash(INSTRUMENTATION_FLAVOR_CLASS) + ";";
    /**
     * Descriptors of no-argument getters returning int, boolean, String[] and the session replay
     * provider type. A getter is matched only when its return type equals the descriptor used.
     */
    public static final String INT_DESC = "()I";
    public static final String BOOLEAN_DESC = "()Z";
    public static final String STRING_ARRAY_DESC = "()[Ljava/lang/String;";
    public static final String SR_COMPONENT_PROV_DESC = "()Lcom/dynatrace/android/agent/SessionReplayComponentProvider;";

    /**
     * The lambdas below read this field when each transformation runs, not when the sensor list is
     * created.
     */
    private final PresetConfiguration presetConfig;

    public ConfigurationPresetSensorFactory(
            PresetConfiguration config
    ) {
        this.presetConfig = config;
    }

    /**
     * Each call builds a fresh sensor list. The predicate matches exactly one class name and
     * nothing else, for example not subclasses.
     */
    public SensorGroup<MethodSensor> generateConfigurationPresetSensor() {
        return new SensorGroupImpl<>(
                otherClassInfo -> CONFIG_PRESET_CLASS.equals(otherClassInfo.getName()),
                getMethodList());
    }

    private List<MethodSensor> getMethodList() {
        List<MethodSensor> sensors = new ArrayList<>();
        sensors.add(new MethodSensorImpl(
                findGetter("getGraceTime", INT_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.getGraceTime())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getWaitTime", INT_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.getWaitTime())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getApplicationMonitoring", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isApplicationMonitoring())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getActivityMonitoring", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isActivityMonitoring())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getCertificateValidation", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isCertificateValidation())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getSendEmptyActions", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isSendEmptyActions())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getNamePrivacy", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isNamePrivacy())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getCrashReporting", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isCrashReporting())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getNativeCrashReporting", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isNativeCrashReporting())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getAnrReporting", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isAnrReporting())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getWebRequestTiming", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isWebRequestTiming())}
        ));
        // String[] values go to the array overload of replaceGetterInstructions, so the new body
        // returns an array built from the configured domains.
        sensors.add(new MethodSensorImpl(
                findGetter("getMonitoredDomains", STRING_ARRAY_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.getMonitoredDomains())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getMonitoredHttpsDomains", STRING_ARRAY_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.getMonitoredHttpsDomains())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getHybridApp", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isHybridApp())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getFileDomainCookies", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isFileDomainCookies())}
        ));
        // Matched with BOOLEAN_DESC, so the target getter must return boolean for this rewrite to
        // apply.
        sensors.add(new MethodSensorImpl(
                findGetter("getDebugLogLevel", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isDebugLogLevel())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getAutoStart", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isAutoStart())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getUserOptIn", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isUserOptIn())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getStartupLoadBalancing", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isStartupLoadBalancing())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getStartupWithGrailEnabled", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isStartupWithGrailEnabled())}
        ));
        sensors.add(new MethodSensorImpl(
                findGetter("getInstrumentationFlavor", INSTR_FLAVOR_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) -> {

                    // Instrumentation flavor is an enum, so the translated version of instrumentation flavor
                    // has to be retrieved differently.
                    Utils.replaceEnumGetterInstructions(
                            methodNode.instructions, Utils.dotToSlash(INSTRUMENTATION_FLAVOR_CLASS),
                            new InstrumentationFlavorTranslation().apply(this.presetConfig.getInstrumentationFlavor()));
                }}
        ));

        // Evaluated once while the list is built. When session replay is disabled, these two
        // getters match no sensor and keep their original bodies.
        if(this.presetConfig.isSessionReplayEnabled()){
            sensors.add(new MethodSensorImpl(
                    findGetter("getSessionReplayComponentProvider", SR_COMPONENT_PROV_DESC),
                    new SessionReplayComponentProviderSensor()
            ));
            sensors.add(new MethodSensorImpl(
                    findGetter("getReplaySyncImageKbThreshold", INT_DESC),
                    new MethodTransformation[]{(methodNode, startParameterIndex) ->
                            Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.getReplaySyncSizeThresholdKb())}
            ));
        }

        // The name uses an "is" prefix, unlike the other getters, and matching uses the name
        // exactly as written here.
        sensors.add(new MethodSensorImpl(
                findGetter("isRageTapDetectionEnabled", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isRageTapDetection())}
        ));

        sensors.add(new MethodSensorImpl(
                findGetter("getEventThrottlingLimit", INT_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.getEventThrottlingLimit())}
        ));

        sensors.add(new MethodSensorImpl(
                findGetter("getEnableOfflineRecovery", BOOLEAN_DESC),
                new MethodTransformation[]{(methodNode, startParameterIndex) ->
                        Utils.replaceGetterInstructions(methodNode.instructions, this.presetConfig.isOfflineRecoveryEnabled())}
        ));

        return sensors;
    }

    /**
     * Performs no lookup. It only builds a key for a public method with the given name and
     * descriptor, a null generic signature and no declared exceptions.
     */
    private MethodInfo findGetter(String name, String desc) {
        return new MethodInfo(name, desc, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
    }

}
