/*
 * Hooks scroll and touch listeners of three scrolling widgets in two ways. App call sites that set
 * a scroll or touch listener on an AbsListView are replaced by static InstrumentorApi calls. The
 * bodies of the androidx NestedScrollView and RecyclerView classes are changed themselves: the
 * NestedScrollView listener goes through NestedScrollViewCallback.wrapOnScrollChangeListener both
 * in its setter and after construction, and RecyclerViewCallback.addOnScrollListener is injected
 * with the view as its argument. Method-sensor groups pick their class by exact dotted name, while
 * instruction-sensor groups use the class that classResolver resolves.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.ExitConstructorTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Creates SubTransformer containing MethodSensors and InstructionSensors for scroll tracking of
 * AbsListView, RecyclerView and NestedScrollView.
 */
public class SessionReplayScrollTransformerFactory implements TransformerFactory {

    /**
     * Owner of both call-site sensors, the touch-listener one included.
     */
    private static final String ABS_LIST_VIEW = "android.widget.AbsListView";
    private static final String CONTEXT = "android.content.Context";
    private static final String ATTRIBUTE_SET = "android.util.AttributeSet";
    private static final String RECYCLER_VIEW = "androidx.recyclerview.widget.RecyclerView";
    /**
     * With dots turned into slashes this reads
     * (Landroid/content/Context;Landroid/util/AttributeSet;I)V, the context, attribute set and int
     * constructor, which the NestedScrollView sensor spells as a literal.
     */
    private static final String RECYCLER_VIEW_DESCRIPTOR =
            "(L" + Utils.dotToSlash(CONTEXT)
                    + ";L" + Utils.dotToSlash(ATTRIBUTE_SET) + ";I)V";
    /**
     * Serves as the exact-match key for its method-sensor group and, with dots replaced by
     * slashes, as the owner of the mOnScrollChangeListener field instructions.
     */
    private static final String NESTED_SCROLL_VIEW = "androidx.core.widget.NestedScrollView";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Method sensors change code inside RecyclerView and NestedScrollView themselves, while
        // instruction sensors change AbsListView call sites.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateRecyclerViewSensor());
        methodSensors.add(generateNestedScrollViewSensor());
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateListViewSensor(classResolver));
        instructionSensors.add(generateViewTouchSensor(classResolver));

        return new DefaultSubTransformer("SessionReplayScrollTransformer",
                instructionSensors, methodSensors, classResolver);
    }

    private SensorGroup<InstructionSensor> generateListViewSensor(ClassResolver classResolver) {
        // Replaces each matched setOnScrollListener call rather than preceding it. The virtual
        // call leaves the receiver under the listener on the operand stack, and the static
        // replacement takes (AbsListView, OnScrollListener) in that order, so it consumes the same
        // two values and the stack needs no rearranging.
        ReplaceInstructionSensor sensorSetOnScrollListener = new ReplaceInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(ABS_LIST_VIEW),
                        "setOnScrollListener",
                        "(Landroid/widget/AbsListView$OnScrollListener;)V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"),
                        "setOnScrollListener",
                        "(Landroid/widget/AbsListView;Landroid/widget/AbsListView$OnScrollListener;)V"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(ABS_LIST_VIEW),
                new InstructionSensor[]{sensorSetOnScrollListener}
        );
    }

    private SensorGroup<InstructionSensor> generateViewTouchSensor(ClassResolver classResolver) {
        // Same replacement scheme for setOnTouchListener with AbsListView as the matched owner.
        // The static replacement declares its first parameter as View, which an AbsListView
        // receiver satisfies, followed by the OnTouchListener.
        ReplaceInstructionSensor sensorSetOnTouchListener = new ReplaceInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(ABS_LIST_VIEW),
                        "setOnTouchListener",
                        "(Landroid/view/View$OnTouchListener;)V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"),
                        "setOnTouchListener",
                        "(Landroid/view/View;Landroid/view/View$OnTouchListener;)V"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(ABS_LIST_VIEW),
                new InstructionSensor[]{sensorSetOnTouchListener}
        );
    }

    private SensorGroup<MethodSensor> generateNestedScrollViewSensor() {
        // Shared by both transformations: it takes an OnScrollChangeListener and returns the same
        // type, so the result can be stored back where the original was.
        MethodInstruction svCallbackSignature = MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash("com.dynatrace.android.internal.api.nestedscrollview.callback.NestedScrollViewCallback"),
                "wrapOnScrollChangeListener",
                "(Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;)"
                        + "Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;");

        // Wraps the listener argument before it is stored
        MethodTransformation setterTransformation = (methodNode, startParameterIndex) -> {
            // Slot 1 is the first argument because slot 0 holds this in an instance method.
            // Loading it, calling the wrapper and storing the result back into slot 1 means the
            // rest of the setter only sees the wrapped value. startParameterIndex is ignored, so
            // this depends on the setter keeping exactly that one reference parameter.
            TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
                instructions.add(Utils.generateMethodInstructionNode(svCallbackSignature));
                instructions.add(new VarInsnNode(Opcodes.ASTORE, 1));
            });
        };

        // Wraps the listener field once the constructor has finished
        MethodTransformation constructorTransformation = (methodNode, startParameterIndex) -> {
            // The field can only be read from a fully initialized object, and any listener the
            // constructor body stored is in place by its exit. Stack trace: ALOAD 0 gives [this],
            // DUP gives [this, this], GETFIELD gives [this, listener], the static call gives
            // [this, wrapped], and PUTFIELD writes wrapped and leaves the stack empty.
            TransformerUtils.insertAtMethodExitWithoutExceptionHandling(methodNode, instructions -> {
                instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                instructions.add(new InsnNode(Opcodes.DUP));
                instructions.add(new FieldInsnNode(Opcodes.GETFIELD,
                        NESTED_SCROLL_VIEW.replace('.', '/'),
                        "mOnScrollChangeListener",
                        "Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;"));
                instructions.add(Utils.generateMethodInstructionNode(svCallbackSignature));
                instructions.add(new FieldInsnNode(Opcodes.PUTFIELD,
                        NESTED_SCROLL_VIEW.replace('.', '/'),
                        "mOnScrollChangeListener",
                        "Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;"));
            });
        };
        // One group for the exact class NestedScrollView holds two sensors. The (Context,
        // AttributeSet, int) constructor gets the field rewrap, and setOnScrollChangeListener
        // wraps its argument on every call.
        return new SensorGroupImpl<>(
                providedClassInfo -> NESTED_SCROLL_VIEW.equals(providedClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(new MethodInfo("<init>",
                        "(Landroid/content/Context;Landroid/util/AttributeSet;I)V",
                        Opcodes.ACC_PUBLIC,
                        null,
                        new ArrayList<>()),
                        constructorTransformation
                ),
                new MethodSensorImpl(
                        new MethodInfo(
                                "setOnScrollChangeListener",
                                "(Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;)V",
                                Opcodes.ACC_PUBLIC,
                                null,
                                new ArrayList<>()),
                        setterTransformation
                )}
        );
    }

    private SensorGroup<MethodSensor> generateRecyclerViewSensor() {
        // Static hook that receives the RecyclerView; ParameterInstructionProvider.withThis()
        // below supplies the instance as its argument.
        final MethodInstruction addOnScrollListener = MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash("com.dynatrace.android.internal.api.recyclerview.callback.RecyclerViewCallback"),
                "addOnScrollListener",
                "(Landroidx/recyclerview/widget/RecyclerView;)V");

        // Only the (Context, AttributeSet, int) constructor and clearOnScrollListeners of the
        // exact class RecyclerView are matched. Both reuse the same ExitConstructorTransformation
        // setup, so addOnScrollListener is injected into clearOnScrollListeners as well as into
        // the constructor.
        return new SensorGroupImpl<>(
                providedClassInfo -> RECYCLER_VIEW.equals(providedClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(
                        new MethodInfo(
                                "<init>",
                                RECYCLER_VIEW_DESCRIPTOR,
                                Opcodes.ACC_PUBLIC,
                                null,
                                new ArrayList<>()
                        ),
                        new ExitConstructorTransformation(addOnScrollListener, ParameterInstructionProvider.withThis())
                ),
                new MethodSensorImpl(
                        new MethodInfo(
                                "clearOnScrollListeners",
                                "()V",
                                Opcodes.ACC_PUBLIC,
                                null,
                                new ArrayList<>()
                        ),
                        new ExitConstructorTransformation(addOnScrollListener, ParameterInstructionProvider.withThis())
                )}
        );
    }
}
