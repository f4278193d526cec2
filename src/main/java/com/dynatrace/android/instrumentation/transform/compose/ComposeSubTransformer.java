/*
 * Runs a list of Compose method transformations against one method at a time. Each transformation
 * whose class matcher and method matcher both accept the method gets the same methodNode, in list
 * order, through TransformerUtils.transform. exclusionManager is not consulted here.
 */
package com.dynatrace.android.instrumentation.transform.compose;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies, in list order, each Compose transformation to the methods it matches.
 */
public class ComposeSubTransformer implements SubTransformer {

    private static final Logger logger = LoggerFactory.getLogger("ComposeSubTransformer");

    /**
     * Used only as the prefix of the debug log lines.
     */
    private final String name;
    private final List<ComposeTransformation> transformations;

    public ComposeSubTransformer(String name, List<ComposeTransformation> transformations) {
        this.name = name;
        this.transformations = transformations;
    }

    @Override
    public boolean transformMethod(ClassInfo classInfo, ClassNode classNode, MethodNode methodNode, ExclusionManager exclusionManager) {
        boolean transformed = false;
        // Parameters start at local slot 0 in a static method and at slot 1 otherwise, because
        // slot 0 holds this; e.g. an instance method (I)V keeps its int in slot 1.
        int startParameterIndex = (methodNode.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (ComposeTransformation transformation : transformations) {
            if (transformation.matchClass(classInfo) && transformation.matchMethod(methodNode.name, methodNode.desc)) {
                logger.debug("{}: transform {}.{}{}", name, classInfo.getName(), methodNode.name, methodNode.desc);
                // transform sits on the right of the non-short-circuit |=, so every matching
                // transformation still runs after an earlier one returned true, and a later false
                // never clears the flag.
                transformed |= TransformerUtils.transform(methodNode, startParameterIndex, transformation);
            }
        }
        return transformed;
    }
}
