/*
 * Rewrites one method in two passes driven by sensor groups. First, every method sensor of each
 * group whose class filter accepts the enclosing class runs through TransformerUtils.transform,
 * which reports whether the instructions actually changed. Then each virtual or interface call is
 * offered to the instruction sensors, and a group's class filter is checked against the call's
 * owner, resolved through the ClassResolver. The result is true when either pass rewrote
 * something.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies method sensors to the methods of the classes their groups match, then instruction
 * sensors to the virtual and interface calls whose owner their groups match (the target class or a
 * subclass). Calls through super or this (INVOKESPECIAL) are left alone.
 */
public class DefaultSubTransformer implements SubTransformer {

    private static final Logger logger = LoggerFactory.getLogger("DefaultSubTransformer");

    /**
     * Used only as the prefix of debug log lines.
     */
    private final String name;
    private final List<SensorGroup<InstructionSensor>> instructionSensorGroups;
    private final List<SensorGroup<MethodSensor>> methodSensorGroups;
    /**
     * Turns a call's owner into the ClassInfo that instruction sensor groups match against.
     */
    private final ClassResolver classResolver;

    public DefaultSubTransformer(
            String name,
            List<SensorGroup<InstructionSensor>> instructionSensorGroups,
            List<SensorGroup<MethodSensor>> methodSensorGroups,
            ClassResolver classResolver
    ) {
        this.name = name;
        this.instructionSensorGroups = instructionSensorGroups;
        this.methodSensorGroups = methodSensorGroups;
        this.classResolver = classResolver;
    }

    @Override
    public boolean transformMethod(ClassInfo classInfo, ClassNode classNode, MethodNode methodNode, ExclusionManager exclusionManager) {
        boolean transformed = false;
        boolean isLambda = isLambda(methodNode);
        // Slot 0 holds this in an instance method, so its parameters start at 1; a static foo(I)V
        // has its int in slot 0.
        int startParameterIndex = (methodNode.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (SensorGroup<MethodSensor> group : methodSensorGroups) {
            if (!group.matchClass(classInfo)) {
                continue;
            }
            for (MethodSensor sensor : group.getSensors()) {
                if (sensor.matchMethod(classInfo, methodNode.name, methodNode.desc, isLambda)) {
                    logger.debug("{}: transform {}.{}{}", name, classInfo.getName(), methodNode.name, methodNode.desc);
                    // Every matching sensor of every matching group runs in list order, so several
                    // can stack on one method; a sensor that matches but leaves the instructions
                    // as they were does not set transformed.
                    transformed |= TransformerUtils.transform(methodNode, startParameterIndex, sensor);
                }
            }
        }

        // With no call sensors, the instruction list isn't copied or walked.
        if (instructionSensorGroups.isEmpty()) {
            return transformed;
        }
        // Walks a snapshot array, so replacing a call inside the loop doesn't disturb the
        // iteration, and inserted replacement instructions are never visited.
        for (AbstractInsnNode instruction : methodNode.instructions.toArray()) {
            // Static calls are skipped as well, so only calls that dispatch on a receiver are
            // rewritten.
            if (instruction.getOpcode() != Opcodes.INVOKEVIRTUAL && instruction.getOpcode() != Opcodes.INVOKEINTERFACE) {
                continue;
            }
            MethodInsnNode call = (MethodInsnNode) instruction;
            // Array receivers (clone on an array type) have no class to match.
            if (call.owner.startsWith("[")) {
                continue;
            }
            // Resolved lazily and at most once per call, so a call no sensor matches by name and
            // descriptor costs no class lookup.
            ClassInfo ownerInfo = null;
            groups:
            for (SensorGroup<InstructionSensor> group : instructionSensorGroups) {
                for (InstructionSensor sensor : group.getSensors()) {
                    if (!sensor.matchInstruction(call)) {
                        continue;
                    }
                    if (ownerInfo == null) {
                        ownerInfo = classResolver.resolveClass(Utils.slashToDot(call.owner));
                    }
                    // The owner is the same for every sensor of a group, so one refusal skips the
                    // rest of this group and moves on to the next group.
                    if (!group.matchClass(ownerInfo)) {
                        break;
                    }
                    logger.debug("{}: rewrite call {}.{} in {}.{}", name, call.owner, call.name, classInfo.getName(), methodNode.name);
                    sensor.transformInstruction(methodNode, call);
                    // Set on every rewrite without comparing instructions, unlike the method
                    // sensor pass.
                    transformed = true;
                    // A replaced call is no longer in the method; it gets no further sensor.
                    if (!isInMethod(methodNode, call)) {
                        break groups;
                    }
                }
            }
        }
        return transformed;
    }

    private static boolean isInMethod(MethodNode methodNode, AbstractInsnNode instruction) {
        // ASM clears the links of a removed or replaced node, so a node with no previous node is
        // still in the method only if it is the first instruction.
        return instruction.getPrevious() != null || methodNode.instructions.getFirst() == instruction;
    }

    /**
     * Lambda bodies compile to synthetic methods named lambda$... (javac) or ...$lambda... (kotlinc).
     */
    private static boolean isLambda(MethodNode methodNode) {
        // A name test only; for example, lambda$onCreate$0 matches.
        return methodNode.name.startsWith("lambda$") || methodNode.name.contains("$lambda");
    }
}
