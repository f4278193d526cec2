/*
 * Checks how determineVariantConfiguration picks the configuration that serves a variant name. The
 * DynatraceExtension uses a real FactoryNamedDomainObjectContainer behind a proxied Project, so no
 * Gradle project is needed.
 */
package com.dynatrace.tools.android.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.gradle.api.NamedDomainObjectFactory;
import org.gradle.api.Project;
import org.gradle.api.internal.CollectionCallbackActionDecorator;
import org.gradle.api.internal.FactoryNamedDomainObjectContainer;
import org.gradle.api.internal.MutationGuards;
import org.gradle.internal.reflect.DirectInstantiator;
import org.junit.jupiter.api.Test;

class VariantConfigurationUtilTest {

    @SuppressWarnings("unchecked")
    private static DynatraceExtension extension() {
        // The extension only asks its project for the configurations container.
        Project project = (Project) Proxy.newProxyInstance(Project.class.getClassLoader(), new Class<?>[]{Project.class},
                (proxy, method, args) -> new FactoryNamedDomainObjectContainer<>((Class<VariantConfiguration>) args[0],
                        DirectInstantiator.INSTANCE, VariantConfiguration::getName,
                        (NamedDomainObjectFactory<VariantConfiguration>) args[1], MutationGuards.identity(),
                        CollectionCallbackActionDecorator.NOOP));
        return new DynatraceExtension(project, DirectInstantiator.INSTANCE);
    }

    private static Optional<String> served(DynatraceExtension extension, String variant) {
        return VariantConfigurationUtil.determineVariantConfiguration(extension, variant)
                .map(VariantConfiguration::getName);
    }

    @Test
    void filterIsSearchedInVariantNameIgnoringCaseAndFirstNameWins() {
        DynatraceExtension extension = extension();
        extension.configurations(c -> {
            // Filter "Debug" serves both "debug" and "freeDebug", so the match ignores case and
            // need not cover the whole variant name.
            c.create("dev", v -> v.variantFilter("Debug"));
            c.create("prod", v -> v.variantFilter("release"));
            // "aaa" has no filter and sorts first, yet "staging" stays unserved below, so a
            // configuration without a filter matches nothing here.
            c.create("aaa");
        });
        assertEquals(Optional.of("dev"), served(extension, "debug"));
        assertEquals(Optional.of("dev"), served(extension, "freeDebug"));
        assertEquals(Optional.of("prod"), served(extension, "paidRelease"));
        assertEquals(Optional.empty(), served(extension, "staging"));

        // ".*" matches every name, so "staging" is now served by "zzz". "debug" still goes to
        // "dev", which comes earlier by name.
        extension.getConfigurations().create("zzz", v -> v.variantFilter(".*"));
        assertEquals(Optional.of("zzz"), served(extension, "staging"));
        assertEquals(Optional.of("dev"), served(extension, "debug"));
    }
}
