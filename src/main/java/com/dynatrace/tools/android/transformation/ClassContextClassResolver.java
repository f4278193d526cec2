package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

import java.util.Collections;

/**
 * Resolves classes through the ClassContext that the Android Gradle plugin hands over with the
 * class being instrumented. The instrumentor keeps this resolver, so DynatraceClassVisitorFactory
 * sets the context of each class before the instrumentor works on it.
 */
class ClassContextClassResolver implements ClassResolver {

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
        return new ClassInfo(
                classData.getClassName(), classData.getSuperClasses(), classData.getInterfaces(), true);
    }
}
