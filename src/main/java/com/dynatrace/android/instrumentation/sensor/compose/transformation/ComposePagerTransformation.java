package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Hands the PagerState and Modifier of HorizontalPager and VerticalPager to the agent, with the
 * semantics flag, so the agent can tell the page changes of that pager and name them. Their names
 * carry a Kotlin hash suffix, so they are matched by name prefix and by the leading parameters of
 * the descriptor. The call goes right after Composer.endDefaults, where parameters left out by
 * the caller already hold their default values; a method without it is left unchanged.
 * In 1.4 the pager takes pageCount (slot 0), modifier (slot 1) and state (slot 2) first.
 */
public class ComposePagerTransformation implements ComposeTransformation {

    private static final String PAGER_SOURCE = "androidx.compose.foundation.pager.PagerKt";
    private static final String PAGER_CALLBACK = "com/dynatrace/android/compose/PagerComposeCallback";

    private final boolean useSemantics;
    private final String descriptionStart;
    private final int stateIndex;
    private final int modifierIndex;

    public ComposePagerTransformation(boolean useSemantics) {
        this(useSemantics, "(ILandroidx/compose/ui/Modifier;Landroidx/compose/foundation/pager/PagerState;", 2, 1);
    }

    protected ComposePagerTransformation(boolean useSemantics, String descriptionStart, int stateIndex, int modifierIndex) {
        this.useSemantics = useSemantics;
        this.descriptionStart = descriptionStart;
        this.stateIndex = stateIndex;
        this.modifierIndex = modifierIndex;
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return PAGER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public boolean matchMethod(String methodName, String desc) {
        return (methodName.startsWith("HorizontalPager") || methodName.startsWith("VerticalPager"))
                && desc.startsWith(descriptionStart);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        for (AbstractInsnNode instruction : methodNode.instructions) {
            if (instruction instanceof MethodInsnNode
                    && "endDefaults".equals(((MethodInsnNode) instruction).name)
                    && "androidx/compose/runtime/Composer".equals(((MethodInsnNode) instruction).owner)) {
                InsnList instructions = new InsnList();
                instructions.add(new VarInsnNode(Opcodes.ALOAD, stateIndex));
                instructions.add(new VarInsnNode(Opcodes.ALOAD, modifierIndex));
                instructions.add(new InsnNode(useSemantics ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
                instructions.add(new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        PAGER_CALLBACK,
                        "onPager",
                        "(Landroidx/compose/foundation/pager/PagerState;Landroidx/compose/ui/Modifier;Z)V",
                        false));
                methodNode.instructions.insert(instruction, instructions);
                return;
            }
        }
    }
}
