package com.dynatrace.android.instrumentation.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the class and method filters of a build. A class is excluded when any class filter
 * excludes it, unless it is a mandatory class: those are instrumented whatever the class filters
 * say. A method is excluded when any method filter excludes it.
 */
public class ExclusionManager {

    /**
     * Decides from class name (dotted), method name and descriptor whether a method is excluded
     * (true: excluded).
     */
    @FunctionalInterface
    public interface MethodFilter {
        boolean filter(String className, String methodName, String methodDesc);
    }

    private final List<ClassLevelFilter> classFilters;
    private final List<MethodFilter> methodFilters;
    private final Set<String> mandatoryClasses = new HashSet<>();

    public ExclusionManager(List<ClassLevelFilter> classFilters, List<MethodFilter> methodFilters) {
        this.classFilters = new ArrayList<>(classFilters);
        this.methodFilters = new ArrayList<>(methodFilters);
    }

    public void addClassFileFilter(List<ClassLevelFilter> filters) {
        classFilters.addAll(filters);
    }

    public void addMandatoryClasses(List<String> classNames) {
        mandatoryClasses.addAll(classNames);
    }

    public boolean filterClass(String className) {
        if (mandatoryClasses.contains(className)) {
            return false;
        }
        for (ClassLevelFilter filter : classFilters) {
            if (filter.filter(className)) {
                return true;
            }
        }
        return false;
    }

    public boolean filterMethod(String className, String methodName, String methodDesc) {
        for (MethodFilter filter : methodFilters) {
            if (filter.filter(className, methodName, methodDesc)) {
                return true;
            }
        }
        return false;
    }
}
