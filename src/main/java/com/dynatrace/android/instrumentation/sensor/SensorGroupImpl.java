/*
 * Both ways of building a group end in one stored predicate: the ClassInfo constructors wrap an
 * inheritance check, the predicate constructors take the test as given, and matchClass only
 * evaluates it.
 */
package com.dynatrace.android.instrumentation.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * A sensor group built either from a class, matching that class and every class that extends or
 * implements it, or from a predicate on the class.
 */
public class SensorGroupImpl<T> implements SensorGroup<T> {

    private final Predicate<ClassInfo> classMatcher;
    private final List<T> sensors;

    @SafeVarargs
    public SensorGroupImpl(ClassInfo targetClass, T... sensors) {
        // Arrays.asList gives a fixed-size list over the varargs array, so sensors can't be added
        // to or removed from it.
        this(targetClass, Arrays.asList(sensors));
    }

    public SensorGroupImpl(ClassInfo targetClass, List<T> sensors) {
        this(classInfo -> inherits(classInfo, targetClass.getName()), sensors);
    }

    @SafeVarargs
    public SensorGroupImpl(Predicate<ClassInfo> classMatcher, T... sensors) {
        this(classMatcher, Arrays.asList(sensors));
    }

    public SensorGroupImpl(Predicate<ClassInfo> classMatcher, List<T> sensors) {
        this.classMatcher = classMatcher;
        this.sensors = sensors;
    }

    /**
     * Compares dotted names only. E.g. with target java.net.URLConnection, an info for
     * java.net.HttpURLConnection whose superClasses are [java.net.URLConnection, java.lang.Object]
     * matches; an unresolved info has empty lists, so it matches only by its own name.
     */
    private static boolean inherits(ClassInfo classInfo, String className) {
        return classInfo.getName().equals(className)
                || classInfo.getSuperClasses().contains(className)
                || classInfo.getInterfaces().contains(className);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return classMatcher.test(classInfo);
    }

    @Override
    public List<T> getSensors() {
        return sensors;
    }
}
