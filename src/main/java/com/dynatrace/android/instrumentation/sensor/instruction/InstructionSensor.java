package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites a call site. The sensor group has already matched the owner of the call (the target
 * class or a subclass); matchInstruction checks name and descriptor.
 */
public interface InstructionSensor {

    boolean matchInstruction(MethodInsnNode instruction);

    void transformInstruction(MethodNode methodNode, MethodInsnNode instruction);
}
