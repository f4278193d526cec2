package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

import java.util.Collections;
import java.util.List;

/**
 * Resolves classes through the ClassContext that the Android Gradle plugin hands over with the
 * class being instrumented. The instrumentor keeps this resolver, so DynatraceClassVisitorFactory
 * sets the context of each class before the instrumentor works on it.
 */
class ClassContextClassResolver implements ClassResolver {

    private static final String OBJECT = "java.lang.Object";

    private ClassContext classContext;

    void setClassContext(ClassContext classContext) {
        this.classContext = classContext;
    }

    @Override
    public ClassInfo resolveClass(String className) {
        ClassData classData = classContext.loadClassData(className);
        if (classData == null) {
            return new ClassInfo(className, Collections.emptyList(), Collections.emptyList(), false);
        }
        // A superclass chain that stops short of java.lang.Object has a supertype that wasn't found.
        List<String> superClasses = classData.getSuperClasses();
        boolean complete = superClasses.isEmpty()
                ? OBJECT.equals(classData.getClassName())
                : OBJECT.equals(superClasses.get(superClasses.size() - 1));
        return new ClassInfo(classData.getClassName(), superClasses, classData.getInterfaces(), complete);
    }
}
