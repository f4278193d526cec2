package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * One part of the instrumentation, made by a TransformerFactory. Instrumentor asks every
 * sub-transformer whether a class may be instrumented, then lets each transform the class and
 * then each of its methods. The transform methods return true when they changed something.
 */
public interface SubTransformer {

    default boolean shouldBeInstrumented(ClassInfo classInfo) {
        return true;
    }

    default boolean transformClass(ClassInfo classInfo, ClassNode classNode, ExclusionManager exclusionManager) {
        return false;
    }

    boolean transformMethod(ClassInfo classInfo, ClassNode classNode, MethodNode methodNode, ExclusionManager exclusionManager);
}
