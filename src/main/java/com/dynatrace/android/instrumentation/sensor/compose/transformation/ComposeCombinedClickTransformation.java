package com.dynatrace.android.instrumentation.sensor.compose.transformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Like the click transformation for Modifier.combinedClickable: onClick is wrapped, and so is
 * onLongClick with its own label when it is not null (a null onLongClick turns long clicks off and
 * must stay null). onDoubleClick is left alone.
 */
public class ComposeCombinedClickTransformation extends ComposeClickTransformation {

    private final int onLongClickIndex;
    private final int onLongClickLabelIndex;

    /**
     * Slots of the static combinedClickable-XVZzFYc: Modifier 0, interaction source 1, indication
     * 2, enabled 3, onClickLabel 4, Role 5, onLongClickLabel 6, onLongClick 7, onDoubleClick 8,
     * onClick 9.
     */
    public ComposeCombinedClickTransformation() {
        this(9, 4, 5, 7, 6);
    }

    protected ComposeCombinedClickTransformation(int onClickIndex, int onClickLabelIndex, int roleIndex,
                                                 int onLongClickIndex, int onLongClickLabelIndex) {
        super(onClickIndex, onClickLabelIndex, roleIndex);
        this.onLongClickIndex = onLongClickIndex;
        this.onLongClickLabelIndex = onLongClickLabelIndex;
    }

    @Override
    protected void addInstructions(InsnList instructions) {
        super.addInstructions(instructions);
        LabelNode noLongClick = new LabelNode();
        instructions.add(new VarInsnNode(Opcodes.ALOAD, onLongClickIndex));
        instructions.add(new JumpInsnNode(Opcodes.IFNULL, noLongClick));
        wrapClick(instructions, onLongClickIndex, onLongClickLabelIndex, roleIndex);
        instructions.add(noLongClick);
    }
}
