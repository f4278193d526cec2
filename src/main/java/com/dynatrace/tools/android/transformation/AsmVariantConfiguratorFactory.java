/*
 * Chooses between two AsmVariantConfigurator implementations by comparing the Android Gradle
 * plugin version against 7.2. Both implementations pass their arguments through unchanged to the
 * same two operations. One goes through component.getInstrumentation(), and the other calls the
 * component directly. The factory keeps no state, so each call returns a fresh configurator.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.Component;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Picks the AsmVariantConfigurator for the Android Gradle plugin version: from 7.2 on the
 * component's Instrumentation is used, before that the component's own methods, which later
 * versions deprecate.
 */
public class AsmVariantConfiguratorFactory {

    private static final AndroidPluginVersion INSTRUMENTATION_API_VERSION = new AndroidPluginVersion(7, 2);

    public AsmVariantConfigurator createAsmVariantConfigurator(AndroidPluginVersion agpVersion) {
        // The comparison is >= 0, so 7.2 itself qualifies. For example, 7.2 and 8.0 get
        // InstrumentationConfigurator, while 7.1 gets ComponentConfigurator.
        if (agpVersion.compareTo(INSTRUMENTATION_API_VERSION) >= 0) {
            return new InstrumentationConfigurator();
        }
        return new ComponentConfigurator();
    }

    private static class InstrumentationConfigurator implements AsmVariantConfigurator {

        @Override
        public <P extends InstrumentationParameters> void transformClassesWith(
                Component component,
                Class<? extends AsmClassVisitorFactory<P>> classVisitorFactoryImplClass,
                InstrumentationScope scope,
                Function1<? super P, Unit> instrumentationParamsConfig) {
            // Forwards the visitor factory class, scope and parameter callback unchanged to the
            // component's Instrumentation object.
            component.getInstrumentation()
                    .transformClassesWith(classVisitorFactoryImplClass, scope, instrumentationParamsConfig);
        }

        @Override
        public void setAsmFramesComputationMode(Component component, FramesComputationMode mode) {
            component.getInstrumentation().setAsmFramesComputationMode(mode);
        }
    }

    /**
     * The suppression silences deprecation warnings for the direct Component methods, which this
     * class uses only for plugin versions below 7.2.
     */
    @SuppressWarnings("deprecation")
    private static class ComponentConfigurator implements AsmVariantConfigurator {

        @Override
        public <P extends InstrumentationParameters> void transformClassesWith(
                Component component,
                Class<? extends AsmClassVisitorFactory<P>> classVisitorFactoryImplClass,
                InstrumentationScope scope,
                Function1<? super P, Unit> instrumentationParamsConfig) {
            // Registers the transformation directly on the component, passing the same arguments
            // the Instrumentation path would.
            component.transformClassesWith(classVisitorFactoryImplClass, scope, instrumentationParamsConfig);
        }

        @Override
        public void setAsmFramesComputationMode(Component component, FramesComputationMode mode) {
            component.setAsmFramesComputationMode(mode);
        }
    }
}
