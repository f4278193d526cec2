package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.InstrumentationParameters;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;

/**
 * What DynatraceClassVisitorFactory needs to build the instrumentor of a variant: its
 * configuration and the values of the dynatrace.* Gradle properties. All are inputs of the
 * transformation, so a change re-instruments the classes.
 */
public interface DynatraceAsmInstrumentationParameters extends InstrumentationParameters {

    @Input
    Property<VariantConfiguration> getVariantConfiguration();

    @Input
    Property<InstrumentationFlavor> getInstrumentationFlavor();

    @Input
    Property<Integer> getEventThrottlingLimit();

    @Input
    Property<Boolean> getEnableOfflineRecovery();

    @Input
    Property<Boolean> getIsNewSecondaryServiceEnabled();

    @Input
    Property<Integer> getReplaySyncImageKbThreshold();
}
