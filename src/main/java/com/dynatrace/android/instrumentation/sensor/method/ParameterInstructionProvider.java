package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Adds the instructions that push the arguments of an injected call. startParameterIndex is the
 * local slot of the method's first parameter (0 static, 1 otherwise).
 */
@FunctionalInterface
public interface ParameterInstructionProvider {

    void addParameters(InsnList instructions, int startParameterIndex);

    /**
     * Loads the method's parameters as the descriptor lists them, from the first parameter on; a
     * shorter descriptor loads only the leading parameters.
     */
    static ParameterInstructionProvider withAllParameters(String desc) {
        return (instructions, startParameterIndex) -> {
            int index = startParameterIndex;
            for (Type type : Type.getArgumentTypes(desc)) {
                instructions.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), index));
                index += type.getSize();
            }
        };
    }

    /**
     * Loads this (slot 0).
     */
    static ParameterInstructionProvider withThis() {
        return (instructions, startParameterIndex) -> instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
    }

    /**
     * Loads, with the given load opcode, the local slot index counted from the first parameter.
     */
    static ParameterInstructionProvider withCustomParameter(int opcode, int index) {
        return (instructions, startParameterIndex) -> instructions.add(new VarInsnNode(opcode, startParameterIndex + index));
    }
}
