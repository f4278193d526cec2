package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Reports each pointer event that reaches a node to the agent before the node handles it, so the
 * agent can find the semantics of the node an action starts on. onPointerEvent-H0pRuoY is an
 * instance method: the node is slot 0, the PointerEvent slot 1, the PointerEventPass slot 2 (the
 * long bounds in slots 3 and 4 are not passed). 1.4 reports the BackwardsCompatNode.
 */
public class ComposeNodeTransformation implements MethodTransformation {

    private final String nodeCallback;
    private final String nodeType;

    public ComposeNodeTransformation() {
        this("com/dynatrace/android/compose/PointerEventComposeCallback", "androidx/compose/ui/node/BackwardsCompatNode");
    }

    /**
     * Later versions report a Modifier.Node to the agent callback made for their node classes.
     */
    protected ComposeNodeTransformation(String nodeCallback, String nodeType) {
        this.nodeCallback = nodeCallback;
        this.nodeType = nodeType;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0)); // node
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 1)); // pointerEvent
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 2)); // pass
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    nodeCallback,
                    "onPointerEvent",
                    "(L" + nodeType + ";Landroidx/compose/ui/input/pointer/PointerEvent;Landroidx/compose/ui/input/pointer/PointerEventPass;)V",
                    false));
        });
    }
}
