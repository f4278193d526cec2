/*
 * Works in two steps per class. transformClass appends, for each non-static mandatory method a
 * matched class lacks, an override that forwards to the superclass, and transformMethod then runs
 * the sensors on every declared or added method whose name and descriptor match. The added
 * overrides are instrumented only because the class step runs before the method step. Interfaces
 * get no overrides, and static mandatory methods are transformed only where the class declares
 * them. transformMethod reports true on any match, even when the sensor changed nothing.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies mandatory method sensors. A matched class that doesn't declare a sensor's method gets an
 * override that only calls super; like declared ones, it is then transformed per method.
 */
public class LifecycleSubTransformer implements SubTransformer {

    private static final Logger logger = LoggerFactory.getLogger("LifecycleSubTransformer");

    private final String name;
    private final List<SensorGroup<MandatoryMethodSensor>> sensorGroups;

    public LifecycleSubTransformer(String name, List<SensorGroup<MandatoryMethodSensor>> sensorGroups) {
        this.name = name;
        this.sensorGroups = sensorGroups;
    }

    @Override
    public boolean transformClass(ClassInfo classInfo, ClassNode classNode, ExclusionManager exclusionManager) {
        // Interfaces are skipped, so no body is ever added to one.
        if ((classNode.access & Opcodes.ACC_INTERFACE) != 0) {
            return false;
        }
        boolean transformed = false;
        for (SensorGroup<MandatoryMethodSensor> group : sensorGroups) {
            if (!group.matchClass(classInfo)) {
                continue;
            }
            for (MandatoryMethodSensor sensor : group.getSensors()) {
                MethodInfo methodInfo = sensor.getMethodInfo();
                // Static methods can't be overridden, so only instance methods are added; a method
                // the class already declares, with any access, is left to transformMethod.
                if ((methodInfo.getAccess() & Opcodes.ACC_STATIC) == 0 && !declares(classNode, methodInfo)) {
                    logger.debug("{}: add {}.{}{}", name, classInfo.getName(), methodInfo.getName(), methodInfo.getDesc());
                    // declares reads classNode.methods, which now holds this override, so a second
                    // sensor for the same name and descriptor won't add it again.
                    classNode.methods.add(superCall(classNode, methodInfo));
                    transformed = true;
                }
            }
        }
        return transformed;
    }

    @Override
    public boolean transformMethod(ClassInfo classInfo, ClassNode classNode, MethodNode methodNode, ExclusionManager exclusionManager) {
        boolean transformed = false;
        // Slot 0 holds this in an instance method, so its parameters start at 1.
        int startParameterIndex = (methodNode.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (SensorGroup<MandatoryMethodSensor> group : sensorGroups) {
            if (!group.matchClass(classInfo)) {
                continue;
            }
            for (MandatoryMethodSensor sensor : group.getSensors()) {
                // isLambda is always false here, so lambda bodies get no special treatment.
                if (sensor.matchMethod(classInfo, methodNode.name, methodNode.desc, false)) {
                    // Called directly rather than through TransformerUtils.transform, so
                    // transformed becomes true on every match.
                    sensor.transformMethod(methodNode, startParameterIndex);
                    transformed = true;
                }
            }
        }
        return transformed;
    }

    private static boolean declares(ClassNode classNode, MethodInfo methodInfo) {
        // Compares name and descriptor only, as matchMethod does, so access and exceptions play no
        // part.
        for (MethodNode method : classNode.methods) {
            if (method.name.equals(methodInfo.getName()) && method.desc.equals(methodInfo.getDesc())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An override with the method's access, descriptor and exceptions that passes all arguments
     * to the superclass and returns its result.
     */
    private static MethodNode superCall(ClassNode classNode, MethodInfo methodInfo) {
        List<String> exceptions = methodInfo.getExceptions();
        MethodNode method = new MethodNode(methodInfo.getAccess(), methodInfo.getName(), methodInfo.getDesc(),
                methodInfo.getSignature(), exceptions == null ? null : exceptions.toArray(new String[0]));
        // Loads this as the receiver of the super call.
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int index = 1;
        // For desc (ILjava/lang/String;J)V this emits ILOAD 1, ALOAD 2, LLOAD 3 and leaves index
        // at 5, since a long takes two slots.
        for (Type type : Type.getArgumentTypes(methodInfo.getDesc())) {
            method.instructions.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), index));
            index += type.getSize();
        }
        // INVOKESPECIAL on the direct superclass runs its implementation, or one it inherits,
        // instead of dispatching back to this override.
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, classNode.superName,
                methodInfo.getName(), methodInfo.getDesc(), false));
        // The return opcode follows the return type, for example RETURN for void, IRETURN for int
        // and ARETURN for objects, so the super result is passed back unchanged.
        method.instructions.add(new InsnNode(Type.getReturnType(methodInfo.getDesc()).getOpcode(Opcodes.IRETURN)));
        // index ends as this plus all parameter slots, which is exactly the locals the method
        // uses.
        method.maxLocals = index;
        // The stack peaks at this plus all arguments (index slots), or at a two-slot long or
        // double result: ()J gives index 1 but needs 2.
        method.maxStack = Math.max(index, 2);
        return method;
    }
}
