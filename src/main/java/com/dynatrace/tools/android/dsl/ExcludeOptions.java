package com.dynatrace.tools.android.dsl;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.PackageExclusionFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

/**
 * Holds the exclude DSL settings. The lists only grow: every setter appends, and every filter
 * block adds a new entry. The ExclusionManager filters are built from the lists on each call, so
 * they are never part of the serialized state.
 */
public class ExcludeOptions implements Serializable, com.dynatrace.tools.android.api.ExcludeOptions {

    private final List<String> packages;
    private final List<String> classes;
    private final List<String> methods;
    private final List<ExcludeFilterOptions> filters;
    /**
     * Only needed to create filter entries while the build script runs; it is not serializable and
     * takes no part in equality.
     */
    private final transient Instantiator instantiator;

    public ExcludeOptions(Instantiator instantiator) {
        this(
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                instantiator
        );
    }

    /**
     * This is a deep copy. The lists are copied, and every filter entry goes through its own copy
     * constructor.
     */
    ExcludeOptions(ExcludeOptions options) {
        this(
                new ArrayList<>(options.packages),
                new ArrayList<>(options.classes),
                new ArrayList<>(options.methods),
                copyFilters(options.filters),
                options.instantiator
        );
    }

    ExcludeOptions(List<String> packages,
                   List<String> classes,
                   List<String> methods,
                   List<ExcludeFilterOptions> filters,
                   Instantiator instantiator) {
        this.packages = packages;
        this.classes = classes;
        this.methods = methods;
        this.filters = filters;
        this.instantiator = instantiator;
    }

    private static List<ExcludeFilterOptions> copyFilters(List<ExcludeFilterOptions> filters) {
        List<ExcludeFilterOptions> copy = new ArrayList<>();
        for (ExcludeFilterOptions filter : filters) {
            copy.add(new ExcludeFilterOptions(filter));
        }
        return copy;
    }

    public void packages(String value) {
        this.packages.add(value);
    }

    public void packages(String... values) {
        this.packages.addAll(Arrays.asList(values));
    }

    public void classes(String value) {
        this.classes.add(value);
    }

    public void classes(String... values) {
        this.classes.addAll(Arrays.asList(values));
    }

    public void methods(String value) {
        this.methods.add(value);
    }

    public void methods(String... values) {
        this.methods.addAll(Arrays.asList(values));
    }

    /**
     * Each call adds one new entry, created through the Instantiator and configured by the action.
     */
    public void filter(Action<? super ExcludeFilterOptions> action) {
        ExcludeFilterOptions filter = instantiator.newInstance(ExcludeFilterOptions.class);
        action.execute(filter);
        filters.add(filter);
    }

    @Override
    public List<String> getPackages() {
        return packages;
    }

    @Override
    public List<String> getClasses() {
        return classes;
    }

    @Override
    public List<String> getMethods() {
        return methods;
    }

    @Override
    public List<ExcludeFilterOptions> getFilters() {
        return filters;
    }

    /**
     * Class names are dotted. A package excludes its sub packages too, and a class its nested
     * classes. A filter entry excludes whole classes when it restricts the class name alone.
     */
    @Override
    public List<ClassLevelFilter> getClassLevelFilter() {
        List<ClassLevelFilter> result = new ArrayList<>();
        for (String name : packages) {
            result.add(new PackageExclusionFilter(name));
        }
        for (String name : classes) {
            String nestedPrefix = name + "$";
            result.add(className -> className.equals(name) || className.startsWith(nestedPrefix));
        }
        for (ExcludeFilterOptions filter : filters) {
            if (isClassOnly(filter)) {
                Pattern classPattern = Pattern.compile(filter.getClassName());
                result.add(className -> classPattern.matcher(className).matches());
            }
        }
        return result;
    }

    /**
     * A methods entry is the dotted class name and the method name joined by a dot, and excludes
     * every overload. A filter entry that restricts the method name or descriptor excludes the
     * methods whose class name, method name and descriptor all match its patterns.
     */
    @Override
    public List<ExclusionManager.MethodFilter> getMethodLevelFilter() {
        List<ExclusionManager.MethodFilter> result = new ArrayList<>();
        for (String name : methods) {
            result.add((className, methodName, methodDesc) -> name.equals(className + "." + methodName));
        }
        for (ExcludeFilterOptions filter : filters) {
            if (!isClassOnly(filter)) {
                Pattern classPattern = Pattern.compile(filter.getClassName());
                Pattern methodPattern = Pattern.compile(filter.getMethodName());
                Pattern descPattern = Pattern.compile(filter.getMethodDescription());
                result.add((className, methodName, methodDesc) ->
                        classPattern.matcher(className).matches()
                                && methodPattern.matcher(methodName).matches()
                                && descPattern.matcher(methodDesc).matches());
            }
        }
        return result;
    }

    private static boolean isClassOnly(ExcludeFilterOptions filter) {
        return ExcludeFilterOptions.ANY.equals(filter.getMethodName())
                && ExcludeFilterOptions.ANY.equals(filter.getMethodDescription());
    }

    @Override
    public int hashCode() {
        return Objects.hash(packages, classes, methods, filters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExcludeOptions)) {
            return false;
        }
        ExcludeOptions other = (ExcludeOptions) obj;
        return Objects.equals(packages, other.packages) &&
                Objects.equals(classes, other.classes) &&
                Objects.equals(methods, other.methods) &&
                Objects.equals(filters, other.filters);
    }

    @Override
    public String toString() {
        return "ExcludeOptions{" +
                "packages=" + packages +
                ", classes=" + classes +
                ", methods=" + methods +
                ", filters=" + filters +
                '}';
    }
}
