package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.Component;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Registers the bytecode instrumentation of a variant with the Android Gradle plugin, through the
 * API that the plugin's version offers (see AsmVariantConfiguratorFactory).
 */
public interface AsmVariantConfigurator {

    <P extends InstrumentationParameters> void transformClassesWith(
            Component component,
            Class<? extends AsmClassVisitorFactory<P>> classVisitorFactoryImplClass,
            InstrumentationScope scope,
            Function1<? super P, Unit> instrumentationParamsConfig);

    void setAsmFramesComputationMode(Component component, FramesComputationMode mode);
}
