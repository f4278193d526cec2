/*
 * Instruments the Compose layout node class so that, after its positioned-callback dispatch has
 * run, the node itself is handed to a static `dispatchOnPositionedCallbacks` method on an
 * instrumentor API class. The API class name is resolved once in the constructor. `matchClass`
 * accepts only the one class, compared by its dotted name. `getSensors` returns a single method
 * sensor whose transformation edits the target method's instruction list in place.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

/**
 * This sensor instruments the dispatchOnPositionedCallbacks$ui_release() method of the androidx.compose.ui.node.LayoutNode class
 * by injecting a call to the dispatchOnPositionedCallbacks(this) method of the resolved instrumentor API before the last
 * return statement of the dispatchOnPositionedCallbacks$ui_release() method.
 */
public class SessionReplayLayoutNodeSensor implements SensorGroup<MethodSensor> {

    private static final String LAYOUT_NODE_SOURCE = "androidx.compose.ui.node.LayoutNode";
    private static final String DISPATCH_METHOD_NAME = "dispatchOnPositionedCallbacks$ui_release";
    private static final String DISPATCH_METHOD_DESCRIPTION = "()V";

    /**
     * Dotted class name resolved from the class resolver at construction; it is turned into slash
     * form only when the call instruction is built.
     */
    private final String resolvedInstrumentorApi;

    public SessionReplayLayoutNodeSensor(ClassResolver classResolver) {
        resolvedInstrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return LAYOUT_NODE_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {
        return List.of(generateDispatchOnPositionedCallbacksSensor());
    }

    private MethodSensor generateDispatchOnPositionedCallbacksSensor() {

        // Describes the targeted method: no parameters and a void result ("()V"), with public and
        // final access flags.
        MethodInfo methodInfo = new MethodInfo(DISPATCH_METHOD_NAME, DISPATCH_METHOD_DESCRIPTION, ACC_PUBLIC | ACC_FINAL, null, new ArrayList<>());

        // The start parameter index handed to this lambda is not used, because the injected call
        // only needs local slot 0.
        MethodTransformation dispatchOnPositionedCallbacksTransformation = (methodNode, startParameterIndex) -> {
            // A fresh list is built on every run, since an ASM instruction node can belong to only
            // one instruction list at a time.
            InsnList instructions = new InsnList();

            // load this
            instructions.add(new VarInsnNode(ALOAD, 0));

            // call the instrumentor API method
            instructions.add(new MethodInsnNode(INVOKESTATIC, Utils.dotToSlash(resolvedInstrumentorApi), "dispatchOnPositionedCallbacks",  "(Landroidx/compose/ui/layout/LayoutInfo;)V", false));

            // Return instructions are collected in a separate pass, so the method's own list is
            // not modified while it is being iterated.
            List<AbstractInsnNode> originalReturnInstructions = new ArrayList<>();
            for (AbstractInsnNode methodInstruction : methodNode.instructions) {
                if (TransformerUtils.isReturnInstruction(methodInstruction)) {
                    originalReturnInstructions.add(methodInstruction);
                }
            }

            // Only the return that comes last in instruction order gets the call. For example,
            // with an early-exit return and a final return, the early exit is skipped. With no
            // return instruction at all, `get(-1)` throws.
            methodNode.instructions.insertBefore(originalReturnInstructions.get(originalReturnInstructions.size() - 1), instructions);
        };

        return new MethodSensorImpl(methodInfo, dispatchOnPositionedCallbacksTransformation);
    }
}
