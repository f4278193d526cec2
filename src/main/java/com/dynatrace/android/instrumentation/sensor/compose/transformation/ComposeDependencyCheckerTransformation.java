package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * Replaces the body of the agent's ComposeDependencyChecker.hasComposeDependency() with "return
 * true", telling the agent that the build instrumented Compose.
 */
public class ComposeDependencyCheckerTransformation implements MethodTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        Utils.replaceGetterInstructions(methodNode.instructions, true);
    }
}
