package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * Calls the given method at every exit of the method, a thrown exception included, with the
 * arguments the provider pushes; a null provider pushes none.
 */
public class ExitMethodTransformation implements MethodTransformation {

    private final MethodInstruction methodInstruction;
    private final ParameterInstructionProvider parameterProvider;

    public ExitMethodTransformation(MethodInstruction methodInstruction, ParameterInstructionProvider parameterProvider) {
        this.methodInstruction = methodInstruction;
        this.parameterProvider = parameterProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodExit(methodNode, instructions -> {
            if (parameterProvider != null) {
                parameterProvider.addParameters(instructions, startParameterIndex);
            }
            instructions.add(Utils.generateMethodInstructionNode(methodInstruction));
        });
    }
}
