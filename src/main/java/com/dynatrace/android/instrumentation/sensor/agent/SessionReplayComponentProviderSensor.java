/*
 * Turns a method into a one-call stub: whatever the original body did, it now returns the result
 * of a single static call, with nothing loaded before that call.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Replaces the body of ConfigurationPreset.getSessionReplayComponentProvider() so that it returns
 * the component provider of the session replay library:
 *      INVOKESTATIC InstrumentorApi.getSessionReplayComponentProvider()
 *      ARETURN
 */
public class SessionReplayComponentProviderSensor implements MethodTransformation {

    /**
     * Built once and shared; it only describes the call, and a new node is generated for each
     * method.
     */
    private static final MethodInstruction GET_COMPONENT_PROVIDER = MethodInstruction.createStaticMethodInstruction(
            Utils.dotToSlash(Constants.SESSION_REPLAY_INSTRUMENTOR_API),
            "getSessionReplayComponentProvider",
            ConfigurationPresetSensorFactory.SR_COMPONENT_PROV_DESC);

    /**
     * startParameterIndex is not used, because the new body loads no parameters.
     */
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // A fresh list is built per method, because an ASM instruction node can belong to only one
        // InsnList.
        InsnList body = new InsnList();
        body.add(Utils.generateMethodInstructionNode(GET_COMPONENT_PROVIDER));
        body.add(new InsnNode(Opcodes.ARETURN));
        Utils.replaceBody(methodNode.instructions, body);
    }
}
