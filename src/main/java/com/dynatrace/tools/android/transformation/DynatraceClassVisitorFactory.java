package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.InstrumentableFilterProvider;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.tools.android.InstrumentorConfigurator;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.GradleException;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/**
 * The class visitor factory the Android Gradle plugin runs for an instrumented variant. AGP asks
 * isInstrumentable for each class and then calls createClassVisitor for the classes it accepted.
 * The instrumentor is built once per factory instance, from the parameters, on first use.
 */
public abstract class DynatraceClassVisitorFactory
        implements AsmClassVisitorFactory<DynatraceAsmInstrumentationParameters> {

    private transient InstrumentorConfigurator configurator;
    private transient ExclusionManager instrumentableFilter;
    private transient ClassContextClassResolver classResolver;
    private transient Instrumentor instrumentor;

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor nextClassVisitor) {
        // The whole class is read into the node first, then instrumented and handed on.
        return new ClassNode(Opcodes.ASM9) {
            @Override
            public void visitEnd() {
                super.visitEnd();
                instrument(this, classContext);
                accept(nextClassVisitor);
            }
        };
    }

    /**
     * Mandatory classes are always instrumentable. Other classes are not when a default filter,
     * a filter of the transformer factories or an exclusion of the configuration matches.
     */
    @Override
    public synchronized boolean isInstrumentable(ClassData classData) {
        if (instrumentableFilter == null) {
            List<TransformerFactory> factories = getConfigurator().selectTransformerFactories();
            instrumentableFilter = new ExclusionManager(
                    getConfiguration().getExclude().getClassLevelFilter(), new ArrayList<>());
            instrumentableFilter.addClassFileFilter(InstrumentableFilterProvider.defaultFilters());
            instrumentableFilter.addClassFileFilter(InstrumentableFilterProvider.transformerFilters(factories));
            instrumentableFilter.addMandatoryClasses(InstrumentableFilterProvider.mandatoryClasses(factories));
        }
        return !instrumentableFilter.filterClass(classData.getClassName());
    }

    /**
     * The resolver answers through the context of the class at hand, so instrumentation of one
     * class at a time keeps each class with its own context.
     */
    private synchronized void instrument(ClassNode classNode, ClassContext classContext) {
        if (classResolver == null) {
            classResolver = new ClassContextClassResolver();
        }
        classResolver.setClassContext(classContext);
        try {
            if (instrumentor == null) {
                ExcludeOptions exclude = getConfiguration().getExclude();
                try {
                    instrumentor = getConfigurator().generateVariantSpecificInstrumentor(
                            classResolver,
                            new ExclusionManager(exclude.getClassLevelFilter(), exclude.getMethodLevelFilter()));
                } catch (Exception e) {
                    throw new GradleException(
                            "Unable to instantiate instrumentor. Please open a support ticket", e);
                }
            }
            instrumentor.instrument(classNode);
        } finally {
            classResolver.setClassContext(null);
        }
    }

    private VariantConfiguration getConfiguration() {
        return getParameters().get().getVariantConfiguration().get();
    }

    private InstrumentorConfigurator getConfigurator() {
        if (configurator == null) {
            DynatraceAsmInstrumentationParameters parameters = getParameters().get();
            configurator = new InstrumentorConfigurator(
                    parameters.getVariantConfiguration().get(),
                    parameters.getInstrumentationFlavor().get(),
                    parameters.getEventThrottlingLimit().get(),
                    parameters.getIsNewSecondaryServiceEnabled().get(),
                    parameters.getReplaySyncImageKbThreshold().get(),
                    parameters.getEnableOfflineRecovery().get());
        }
        return configurator;
    }
}
