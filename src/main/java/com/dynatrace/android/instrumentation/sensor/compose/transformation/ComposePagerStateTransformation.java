package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Reports each scroll of a PagerState with its MutatePriority at the start of PagerState.scroll, on
 * every Compose version: drags and flings scroll with MutatePriority.UserInput, scrollToPage and
 * animateScrollToPage with another priority. scroll is a suspend function, so it compiles to a
 * method with a trailing Continuation that returns Object; a resumed call enters it again with
 * null arguments.
 */
public class ComposePagerStateTransformation implements ComposeTransformation {

    private static final String PAGER_STATE_SOURCE = "androidx.compose.foundation.pager.PagerState";
    private static final String SCROLL_FUNCTION_NAME = "scroll";
    private static final String SCROLL_DESCRIPTION = "(Landroidx/compose/foundation/MutatePriority;Lkotlin/jvm/functions/Function2;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;";

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return PAGER_STATE_SOURCE.equals(classInfo.getName());
    }

    @Override
    public boolean matchMethod(String methodName, String desc) {
        return SCROLL_FUNCTION_NAME.equals(methodName) && SCROLL_DESCRIPTION.equals(desc);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0)); // pagerState
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 1)); // scrollPriority
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/dynatrace/android/compose/PagerStateComposeCallback",
                    "onScroll",
                    "(Landroidx/compose/foundation/pager/PagerState;Landroidx/compose/foundation/MutatePriority;)V",
                    false));
        });
    }
}
