package com.dynatrace.tools.android.dsl;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

/**
 * The "dynatrace" extension of the root project: the plugin switch, strict mode and the named
 * variant configurations. Both switches are on by default, so a build without any configuration
 * fails until the configuration block is added or strict mode is switched off.
 */
public class DynatraceExtension {

    private boolean pluginEnabled = true;
    private boolean strictMode = true;
    private final NamedDomainObjectContainer<VariantConfiguration> configurations;

    /**
     * Every configuration is created through the Instantiator, which Gradle injects as a
     * decorating one, so Groovy closures configure each configuration and its nested blocks.
     */
    public DynatraceExtension(Project project, Instantiator instantiator) {
        this.configurations = project.container(VariantConfiguration.class,
                name -> instantiator.newInstance(VariantConfiguration.class, name, instantiator));
    }

    public void pluginEnabled(boolean pluginEnabled) {
        this.pluginEnabled = pluginEnabled;
    }

    public void strictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /**
     * Each named block inside creates the configuration of that name, or configures it again when
     * it exists.
     */
    public void configurations(Action<? super NamedDomainObjectContainer<VariantConfiguration>> action) {
        action.execute(configurations);
    }

    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Iterates in the order of the configuration names, not in the order of declaration.
     */
    public NamedDomainObjectContainer<VariantConfiguration> getConfigurations() {
        return configurations;
    }
}
