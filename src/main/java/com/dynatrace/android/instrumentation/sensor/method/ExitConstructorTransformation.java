package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * Calls the given method before each return of the method (no call when it ends by an exception),
 * with the arguments the provider pushes; a null provider pushes none. Meant for constructors,
 * where the object is complete only at a normal return.
 */
public class ExitConstructorTransformation implements MethodTransformation {

    private final MethodInstruction methodInstruction;
    private final ParameterInstructionProvider parameterProvider;

    public ExitConstructorTransformation(MethodInstruction methodInstruction, ParameterInstructionProvider parameterProvider) {
        this.methodInstruction = methodInstruction;
        this.parameterProvider = parameterProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodExitWithoutExceptionHandling(methodNode, instructions -> {
            if (parameterProvider != null) {
                parameterProvider.addParameters(instructions, startParameterIndex);
            }
            instructions.add(Utils.generateMethodInstructionNode(methodInstruction));
        });
    }
}
