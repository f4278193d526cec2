package com.dynatrace.tools.android.dsl;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Finds the configuration that serves a build variant. A variantFilter is a regular expression
 * that is searched in the variant name, ignoring case, so "Debug" serves "debug" and "freeDebug".
 */
public final class VariantConfigurationUtil {

    private VariantConfigurationUtil() {
        // no instance allowed
    }

    /**
     * The first configuration, in the order of their names, whose filter is found in the variant
     * name serves it. A configuration without a filter serves no variant. The result is a deep
     * copy, so nothing done with it reaches the extension.
     */
    public static Optional<VariantConfiguration> determineVariantConfiguration(
            DynatraceExtension extension, String variantName) {
        return extension.getConfigurations().stream()
                .filter(configuration -> configuration.getVariantFilter() != null
                        && Pattern.compile(configuration.getVariantFilter(), Pattern.CASE_INSENSITIVE)
                                .matcher(variantName).find())
                .findFirst()
                .map(VariantConfiguration::new);
    }
}
