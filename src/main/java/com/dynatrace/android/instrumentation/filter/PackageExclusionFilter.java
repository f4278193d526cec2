package com.dynatrace.android.instrumentation.filter;

/**
 * Excludes the classes of a package and of the packages under it.
 */
public class PackageExclusionFilter implements ClassLevelFilter {

    private final String packagePrefix;

    public PackageExclusionFilter(String packageName) {
        this.packagePrefix = packageName + ".";
    }

    @Override
    public boolean filter(String className) {
        return className.startsWith(packagePrefix);
    }
}
