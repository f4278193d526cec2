/*
 * A value object for one invoke instruction; the private constructor means every opcode is set
 * through a named factory that pairs it with the right kind of target.
 */
package com.dynatrace.android.instrumentation;

import org.objectweb.asm.Opcodes;

/**
 * A method call the instrumentation matches or emits: opcode, owner (internal name), method name
 * and descriptor. Utils.generateMethodInstructionNode turns it into the call instruction.
 */
public class MethodInstruction {

    private final int opcode;
    private final String className;
    private final String methodName;
    private final String desc;

    private MethodInstruction(int opcode, String className, String methodName, String desc) {
        this.opcode = opcode;
        this.className = className;
        this.methodName = methodName;
        this.desc = desc;
    }

    /**
     * Emits INVOKESTATIC: no receiver is loaded, only the arguments that desc lists.
     */
    public static MethodInstruction createStaticMethodInstruction(String className, String methodName, String desc) {
        return new MethodInstruction(Opcodes.INVOKESTATIC, className, methodName, desc);
    }

    /**
     * Emits INVOKEVIRTUAL, which dispatches on the runtime class of the receiver; the receiver
     * must be on the stack before the arguments.
     */
    public static MethodInstruction createPublicMethodInstruction(String className, String methodName, String desc) {
        return new MethodInstruction(Opcodes.INVOKEVIRTUAL, className, methodName, desc);
    }

    /**
     * The name is fixed to <init> and desc returns V, e.g. (Ljava/lang/String;)V for a constructor
     * taking a String; the new object must already be on the stack.
     */
    public static MethodInstruction createConstructorInstruction(String className, String desc) {
        return new MethodInstruction(Opcodes.INVOKESPECIAL, className, "<init>", desc);
    }

    public int getOpcode() {
        return opcode;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDesc() {
        return desc;
    }
}
