/*
 * Static helpers that assemble class-name filters and mandatory class names: a fixed default set,
 * plus lists gathered from each TransformerFactory.
 */
package com.dynatrace.android.instrumentation.filter;

import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class InstrumentableFilterProvider {

    private InstrumentableFilterProvider() {}

    public static List<ClassLevelFilter> defaultFilters() {
        List<ClassLevelFilter> filters = new ArrayList<>();
        filters.add(new PackageExclusionFilter("com.dynatrace.android"));
        filters.add(new PackageExclusionFilter("com.dynatrace.agent"));
        filters.add(new PackageExclusionFilter("com.google.firebase.perf"));
        filters.add(new PackageExclusionFilter("com.google.android.gms.internal.firebase-perf"));

        filters.add(className -> className.endsWith("package-info"));
        filters.add(className -> className.endsWith("module-info"));
        // Lower-casing with Locale.ROOT makes "META-INF..." match whatever the default locale is.
        // For example, a Turkish locale would otherwise map "I" to a dotless i.
        filters.add(className -> className.toLowerCase(Locale.ROOT).startsWith("meta-inf"));
        return filters;
    }

    /**
     * Concatenates in factory order and keeps duplicates. No factories yields an empty list.
     * Unlike Builder.build, this does not skip factories whose generateTransformer would return
     * null.
     */
    public static List<ClassLevelFilter> transformerFilters(List<TransformerFactory> factories) {
        List<ClassLevelFilter> filters = new ArrayList<>();
        for (TransformerFactory factory : factories) {
            filters.addAll(factory.excludeClassFiles());
        }
        return filters;
    }

    /**
     * Same gathering as transformerFilters, but over mandatory class names.
     */
    public static List<String> mandatoryClasses(List<TransformerFactory> factories) {
        List<String> classes = new ArrayList<>();
        for (TransformerFactory factory : factories) {
            classes.addAll(factory.mandatoryClasses());
        }
        return classes;
    }
}
