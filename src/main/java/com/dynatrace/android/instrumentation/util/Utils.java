/*
 * These helpers convert between dotted and slashed class names and build ASM instruction nodes.
 * The pushValueToStack overloads emit code that leaves one value on the operand stack. The getter
 * helpers append a return of the matching kind (IRETURN or ARETURN) to such code and pass it to
 * replaceBody. replaceBody strips a method's instruction list down to its labels and puts the new
 * body in front.
 */
package com.dynatrace.android.instrumentation.util;

import com.dynatrace.android.instrumentation.MethodInstruction;

import java.util.Iterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Helpers for class names and for generating instructions.
 */
public final class Utils {

    private Utils() {}

    /**
     * For example, android.webkit.WebView becomes android/webkit/WebView, the JVM internal form. A
     * '$' of a nested class is kept.
     */
    public static String dotToSlash(String className) {
        return className.replace('.', '/');
    }

    /**
     * This is the reverse of dotToSlash. A '$' stays, so a nested class keeps its binary name.
     */
    public static String slashToDot(String className) {
        return className.replace('/', '.');
    }

    public static MethodInsnNode generateMethodInstructionNode(MethodInstruction instruction) {
        // Opcode, owner, name and descriptor all come from the MethodInstruction. The itf flag is
        // always false, so the node never marks its owner as an interface.
        return new MethodInsnNode(instruction.getOpcode(), instruction.getClassName(),
                instruction.getMethodName(), instruction.getDesc(), false);
    }

    /**
     * Pushes the string, or null.
     */
    public static void pushValueToStack(InsnList instructions, String value) {
        instructions.add(value == null ? new InsnNode(Opcodes.ACONST_NULL) : new LdcInsnNode(value));
    }

    public static void pushValueToStack(InsnList instructions, int value) {
        // This always emits an LDC, even for small values such as 0 or 1; the int that ends up on
        // the stack is the same.
        instructions.add(new LdcInsnNode(value));
    }

    public static void pushValueToStack(InsnList instructions, boolean value) {
        // A boolean is an int in bytecode, so true pushes 1 and false pushes 0.
        instructions.add(new InsnNode(value ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
    }

    /**
     * Pushes a new array holding the strings, or null.
     */
    public static void pushValueToStack(InsnList instructions, String[] values) {
        if (values == null) {
            instructions.add(new InsnNode(Opcodes.ACONST_NULL));
            return;
        }
        // For {"a", "b"}, this pushes 2 and ANEWARRAY, then per index DUP, index, string, AASTORE.
        // An empty array runs no loop and leaves an empty String[] on the stack.
        pushValueToStack(instructions, values.length);
        instructions.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/String"));
        for (int i = 0; i < values.length; i++) {
            // AASTORE consumes the array reference, so DUP keeps one copy on the stack for the
            // next store and for the caller.
            instructions.add(new InsnNode(Opcodes.DUP));
            pushValueToStack(instructions, i);
            pushValueToStack(instructions, values[i]);
            instructions.add(new InsnNode(Opcodes.AASTORE));
        }
    }

    /**
     * Makes the getter body "return value;".
     */
    public static void replaceGetterInstructions(InsnList instructions, int value) {
        InsnList body = new InsnList();
        pushValueToStack(body, value);
        // The boolean overload uses IRETURN too, because the pushed 0 or 1 is an int.
        body.add(new InsnNode(Opcodes.IRETURN));
        replaceBody(instructions, body);
    }

    public static void replaceGetterInstructions(InsnList instructions, boolean value) {
        InsnList body = new InsnList();
        pushValueToStack(body, value);
        body.add(new InsnNode(Opcodes.IRETURN));
        replaceBody(instructions, body);
    }

    public static void replaceGetterInstructions(InsnList instructions, String[] value) {
        InsnList body = new InsnList();
        pushValueToStack(body, value);
        // ARETURN fits both the new array and the ACONST_NULL pushed for a null input.
        body.add(new InsnNode(Opcodes.ARETURN));
        replaceBody(instructions, body);
    }

    /**
     * Makes the getter body return the named constant of the enum (internal name).
     */
    public static void replaceEnumGetterInstructions(InsnList instructions, String enumClass, String constantName) {
        InsnList body = new InsnList();
        // The field descriptor is built as "L" + enumClass + ";", so enumClass must be the slashed
        // internal name; a dotted name gives an invalid descriptor.
        body.add(new FieldInsnNode(Opcodes.GETSTATIC, enumClass, constantName, "L" + enumClass + ";"));
        body.add(new InsnNode(Opcodes.ARETURN));
        replaceBody(instructions, body);
    }

    /**
     * Labels stay, as local variable and try-catch entries of the method still refer to them
     * (TransformerUtils.transform then drops the entries left around no instruction); all
     * else goes and the new body comes first.
     */
    public static void replaceBody(InsnList instructions, InsnList body) {
        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext()) {
            // Removing through the list's own iterator keeps the InsnList consistent while it is
            // walked.
            if (!(iterator.next() instanceof LabelNode)) {
                iterator.remove();
            }
        }
        // The body goes in front of every kept label. The old labels then follow the return, so no
        // new instruction lies between them.
        instructions.insert(body);
    }
}
