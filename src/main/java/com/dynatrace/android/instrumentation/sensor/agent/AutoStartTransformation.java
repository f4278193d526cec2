/*
 * A method transformation that throws away a method's body and puts in code that builds a
 * configuration builder from a stored application id and beacon URL, calls buildConfiguration on
 * it and returns the result. The constants pair the builder's (String, String) constructor with
 * the no-argument build call, and BuilderConfiguration carries the values pushed as the
 * constructor's arguments.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

public class AutoStartTransformation implements MethodTransformation {

    private static final MethodInstruction BUILD_CONFIGURATION = MethodInstruction.createPublicMethodInstruction(
            "com/dynatrace/android/agent/conf/ConfigurationBuilder",
            "buildConfiguration",
            "()Lcom/dynatrace/android/agent/conf/Configuration;");

    private static final MethodInstruction DYNATRACE_CONFIG_BUILDER_CTOR = MethodInstruction.createConstructorInstruction(
            "com/dynatrace/android/agent/conf/DynatraceConfigurationBuilder",
            "(Ljava/lang/String;Ljava/lang/String;)V");

    /**
     * Always set to DYNATRACE_CONFIG_BUILDER_CTOR by the constructor. Its (String, String)
     * descriptor must match the two values pushed in getConfigurationInsn.
     */
    private final MethodInstruction builderConstructor;
    private final BuilderConfiguration builderConfig;

    public AutoStartTransformation(BuilderConfiguration builderConfig) {
        this.builderConfig = builderConfig;
        this.builderConstructor = DYNATRACE_CONFIG_BUILDER_CTOR;
    }

    /**
     * Creates the following bytecode:
     *      NEW <builderConstructor.className>
     *      DUP
     *      push <builderConfig.applicationId>
     *      push <builderConfig.beaconUrl>
     *      call <builderConstructor>
     *      call <BUILD_CONFIGURATION>
     *      ARETURN
     */
    private InsnList getConfigurationInsn() {
        InsnList instr = new InsnList();
        instr.add(new TypeInsnNode(Opcodes.NEW, builderConstructor.getClassName()));
        // DUP leaves two references to the new builder. The constructor call consumes one, and
        // buildConfiguration is called on the other.
        instr.add(new InsnNode(Opcodes.DUP));
        // The push order must follow the descriptor: applicationId is the first String argument
        // and beaconUrl the second.
        Utils.pushValueToStack(instr, builderConfig.applicationId);
        Utils.pushValueToStack(instr, builderConfig.beaconUrl);

        instr.add(Utils.generateMethodInstructionNode(builderConstructor));
        instr.add(Utils.generateMethodInstructionNode(BUILD_CONFIGURATION));
        // ARETURN means the rewritten method must return a reference type that accepts the
        // Configuration result.
        instr.add(new InsnNode(Opcodes.ARETURN));
        return instr;
    }

    /**
     * startParameterIndex is not used, because the new body reads no parameters.
     */
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // The original instructions are discarded, not prefixed; their labels stay for the method's entries.
        Utils.replaceBody(methodNode.instructions, getConfigurationInsn());
    }

    /**
     * Immutable holder. Note that the constructor takes applicationId, beaconUrl, isSaas, which is
     * not the order the fields are declared in.
     */
    public static class BuilderConfiguration {
        public final boolean isSaas;
        public final String applicationId;
        public final String beaconUrl;

        public BuilderConfiguration(
                String applicationId,
                String beaconUrl,
                boolean isSaas
        ) {
            this.isSaas = isSaas;
            this.applicationId = applicationId;
            this.beaconUrl = beaconUrl;
        }
    }

}
