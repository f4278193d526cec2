package com.dynatrace.tools.android.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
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
            c.create("dev", v -> v.variantFilter("Debug"));
            c.create("prod", v -> v.variantFilter("release"));
            c.create("aaa");
        });
        assertEquals(Optional.of("dev"), served(extension, "debug"));
        assertEquals(Optional.of("dev"), served(extension, "freeDebug"));
        assertEquals(Optional.of("prod"), served(extension, "paidRelease"));
        assertEquals(Optional.empty(), served(extension, "staging"));

        extension.getConfigurations().create("zzz", v -> v.variantFilter(".*"));
        assertEquals(Optional.of("zzz"), served(extension, "staging"));
        assertEquals(Optional.of("dev"), served(extension, "debug"));
    }

    @Test
    void servedConfigurationIsIndependentCopy() {
        DynatraceExtension extension = extension();
        VariantConfiguration source = extension.getConfigurations().create("dev", v -> {
            v.variantFilter("debug");
            v.exclude(e -> e.packages("com.a"));
        });
        VariantConfiguration copy = VariantConfigurationUtil.determineVariantConfiguration(extension, "debug").get();
        assertEquals(source, copy);
        assertNotSame(source, copy);

        copy.exclude(e -> e.filter(f -> f.className("x")));
        copy.exclude(e -> e.packages("com.b"));
        copy.userActions(u -> u.sensors(s -> s.click(false)));
        copy.lifecycle(l -> l.sensors(s -> s.activity(false)));
        copy.webRequests(w -> w.sensors(s -> s.okHttp(false)));
        assertEquals(Collections.singletonList("com.a"), source.getExclude().getPackages());
        assertEquals(Arrays.asList("com.a", "com.b"), copy.getExclude().getPackages());
        assertTrue(source.getExclude().getFilters().isEmpty());
        assertTrue(source.getUserActions().getSensors().isClick());
        assertTrue(source.getLifecycle().getSensors().isActivity());
        assertTrue(source.getWebRequests().getSensors().isOkHttp());
        assertFalse(copy.getWebRequests().getSensors().isOkHttp());
    }
}
