/*
 * Matches calls by name and descriptor only, not by owner or opcode. Before each match it parks
 * the arguments in new locals, duplicates the receiver left on top, invokes the hook on the copy
 * and reloads the arguments, so the call runs as before.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Calls the hook with the receiver of each matched call just before that call; the call itself
 * stays as it was. The call's arguments are parked in new locals while the receiver is copied.
 */
public class InsertBeforeInstructionSensor implements InstructionSensor {

    private final MethodInstruction target;
    private final MethodInstruction hook;

    public InsertBeforeInstructionSensor(MethodInstruction target, MethodInstruction hook) {
        this.target = target;
        this.hook = hook;
    }

    @Override
    public boolean matchInstruction(MethodInsnNode instruction) {
        return target.getMethodName().equals(instruction.name) && target.getDesc().equals(instruction.desc);
    }

    @Override
    public void transformInstruction(MethodNode methodNode, MethodInsnNode instruction) {
        Type[] arguments = Type.getArgumentTypes(instruction.desc);
        int[] slots = new int[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // New slots start at maxLocals and grow by type size: for (JI)V with maxLocals 5, the
            // long takes slots 5 and 6 and the int takes 7, leaving maxLocals at 8.
            slots[i] = methodNode.maxLocals;
            methodNode.maxLocals += arguments[i].getSize();
        }

        InsnList instructions = new InsnList();
        // Reverse order, because the last argument sits on top of the stack.
        for (int i = arguments.length - 1; i >= 0; i--) {
            instructions.add(new VarInsnNode(arguments[i].getOpcode(Opcodes.ISTORE), slots[i]));
        }
        // The hook must consume this copy and push nothing, or the reloaded arguments land on a
        // shifted stack.
        instructions.add(new InsnNode(Opcodes.DUP));
        instructions.add(Utils.generateMethodInstructionNode(hook));
        for (int i = 0; i < arguments.length; i++) {
            instructions.add(new VarInsnNode(arguments[i].getOpcode(Opcodes.ILOAD), slots[i]));
        }
        methodNode.instructions.insertBefore(instruction, instructions);
    }
}
