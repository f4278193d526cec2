package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Puts the replacement in place of each matched call. The replacement takes the same stack: a
 * static replacement takes the receiver as its first parameter, followed by the call's arguments.
 */
public class ReplaceInstructionSensor implements InstructionSensor {

    private final MethodInstruction target;
    private final MethodInstruction replacement;

    public ReplaceInstructionSensor(MethodInstruction target, MethodInstruction replacement) {
        this.target = target;
        this.replacement = replacement;
    }

    @Override
    public boolean matchInstruction(MethodInsnNode instruction) {
        return target.getMethodName().equals(instruction.name) && target.getDesc().equals(instruction.desc);
    }

    @Override
    public void transformInstruction(MethodNode methodNode, MethodInsnNode instruction) {
        methodNode.instructions.set(instruction, Utils.generateMethodInstructionNode(replacement));
    }
}
