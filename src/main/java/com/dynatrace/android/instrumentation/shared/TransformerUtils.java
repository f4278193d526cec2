package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

/**
 * Inserts instructions at the start or at the exits of a method. The consumer fills a fresh list
 * for every place the instructions go to.
 */
public final class TransformerUtils {

    private TransformerUtils() {}

    /**
     * Inserts at the start of the method; in a constructor, right after the super or this call.
     */
    public static void insertAtMethodStart(MethodNode methodNode, Consumer<InsnList> instructionBuilder) {
        InsnList instructions = new InsnList();
        instructionBuilder.accept(instructions);
        AbstractInsnNode initCall = findInitCall(methodNode);
        if (initCall == null) {
            methodNode.instructions.insert(instructions);
        } else {
            methodNode.instructions.insert(initCall, instructions);
        }
    }

    /**
     * Inserts before every return, and in a handler for any exception thrown in the method (after
     * the super or this call of a constructor), which runs the instructions and rethrows.
     */
    public static void insertAtMethodExit(MethodNode methodNode, Consumer<InsnList> instructionBuilder) {
        List<AbstractInsnNode> returns = findReturns(methodNode);
        LabelNode handler = new LabelNode();
        List<TryCatchBlockNode> ranges = new ArrayList<>();

        LabelNode rangeStart = new LabelNode();
        AbstractInsnNode initCall = findInitCall(methodNode);
        if (initCall == null) {
            methodNode.instructions.insert(rangeStart);
        } else {
            methodNode.instructions.insert(initCall, rangeStart);
        }
        // The ranges leave out the inserted instructions, so a failure in them isn't handled again.
        for (AbstractInsnNode returnInstruction : returns) {
            LabelNode rangeEnd = new LabelNode();
            InsnList instructions = new InsnList();
            instructions.add(rangeEnd);
            instructionBuilder.accept(instructions);
            methodNode.instructions.insertBefore(returnInstruction, instructions);
            addRange(ranges, rangeStart, rangeEnd, handler);
            rangeStart = new LabelNode();
            methodNode.instructions.insert(returnInstruction, rangeStart);
        }
        LabelNode end = new LabelNode();
        methodNode.instructions.add(end);
        addRange(ranges, rangeStart, end, handler);

        if (ranges.isEmpty()) {
            return;
        }
        InsnList handlerInstructions = new InsnList();
        handlerInstructions.add(handler);
        instructionBuilder.accept(handlerInstructions);
        handlerInstructions.add(new InsnNode(Opcodes.ATHROW));
        methodNode.instructions.add(handlerInstructions);
        // Added last, so the method's own handlers keep precedence.
        methodNode.tryCatchBlocks.addAll(ranges);
    }

    /**
     * Inserts before every return only; an exception leaves the method without running them.
     */
    public static void insertAtMethodExitWithoutExceptionHandling(MethodNode methodNode, Consumer<InsnList> instructionBuilder) {
        for (AbstractInsnNode returnInstruction : findReturns(methodNode)) {
            InsnList instructions = new InsnList();
            instructionBuilder.accept(instructions);
            methodNode.instructions.insertBefore(returnInstruction, instructions);
        }
    }

    /**
     * Runs the transformation and tells whether it changed the method's instructions: a sensor that
     * matches may still leave a method as it was (FunctionNameSensor matches every method).
     */
    public static boolean transform(MethodNode methodNode, int startParameterIndex, MethodTransformation transformation) {
        AbstractInsnNode[] before = methodNode.instructions.toArray();
        transformation.transformMethod(methodNode, startParameterIndex);
        // A replaced body leaves the old try-catch and local variable entries around no instruction;
        // a class file holds none such.
        methodNode.tryCatchBlocks.removeIf(block -> coversNoInstruction(block.start, block.end));
        methodNode.localVariables.removeIf(local -> coversNoInstruction(local.start, local.end));
        return !Arrays.equals(before, methodNode.instructions.toArray());
    }

    private static boolean coversNoInstruction(LabelNode start, LabelNode end) {
        for (AbstractInsnNode node = start; node != end; node = node.getNext()) {
            if (node.getOpcode() >= 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isReturnInstruction(AbstractInsnNode instruction) {
        return instruction.getOpcode() >= Opcodes.IRETURN && instruction.getOpcode() <= Opcodes.RETURN;
    }

    private static List<AbstractInsnNode> findReturns(MethodNode methodNode) {
        List<AbstractInsnNode> returns = new ArrayList<>();
        for (AbstractInsnNode instruction : methodNode.instructions) {
            if (isReturnInstruction(instruction)) {
                returns.add(instruction);
            }
        }
        return returns;
    }

    /**
     * An empty range is not allowed in a class file, so only ranges holding code are added.
     */
    private static void addRange(List<TryCatchBlockNode> ranges, LabelNode start, LabelNode end, LabelNode handler) {
        for (AbstractInsnNode node = start; node != null && node != end; node = node.getNext()) {
            if (node.getOpcode() >= 0) {
                ranges.add(new TryCatchBlockNode(start, end, handler, null));
                return;
            }
        }
    }

    /**
     * The super or this call of a constructor: the first constructor call not paired with an
     * earlier NEW. Null for other methods.
     */
    private static AbstractInsnNode findInitCall(MethodNode methodNode) {
        if (!"<init>".equals(methodNode.name)) {
            return null;
        }
        int pendingNew = 0;
        for (AbstractInsnNode instruction : methodNode.instructions) {
            if (instruction.getOpcode() == Opcodes.NEW) {
                pendingNew++;
            } else if (instruction.getOpcode() == Opcodes.INVOKESPECIAL
                    && "<init>".equals(((MethodInsnNode) instruction).name)) {
                if (pendingNew == 0) {
                    return instruction;
                }
                pendingNew--;
            }
        }
        return null;
    }
}
