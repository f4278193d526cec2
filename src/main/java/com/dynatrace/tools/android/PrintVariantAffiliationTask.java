package com.dynatrace.tools.android;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

/**
 * Prints for each variant of the module which Dynatrace variant configuration serves it. Variants
 * that no configuration serves map to an empty Optional.
 */
public class PrintVariantAffiliationTask extends DefaultTask {

    private final Map<String, Optional<String>> variantMapping = new TreeMap<>();

    @Internal
    public Map<String, Optional<String>> getVariantMapping() {
        return variantMapping;
    }

    @TaskAction
    public void printVariantAffiliation() {
        variantMapping.forEach((variant, configuration) -> System.out.println(
                configuration
                        .map(name -> "Variant '" + variant + "' is served by configuration '" + name + "'")
                        .orElse("Variant '" + variant + "' is not served by any configuration")));
    }
}
