/*
 * Hooks the Compose AndroidComposeView class so that its attach, detach, layout-change, add-view,
 * window attach and detach, and measure-request methods call static methods of instrumentor API
 * classes with the affected view or layout node. The constructor asks ComposeUi once for a
 * resolved API class name and for the Compose UI version. getSensors then uses the version to
 * choose which methods to hook and which API class receives the measure callback. The attach and
 * detach hooks are added twice, once for a fixed API class and once for the resolved one. Custom
 * parameter providers push the view and layout node onto the stack in the order the callee's
 * descriptor expects.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.VarInsnNode;

import static com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion.V1_4;
import static com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion.V1_5;
import static com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion.V1_6;
import static com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion.V1_8;
import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ALOAD;

public class SessionReplayComposeViewSensor implements SensorGroup<MethodSensor> {

    private static final String ANDROID_COMPOSE_VIEW_SOURCE = "androidx.compose.ui.platform.AndroidComposeView";
    private static final String ON_LAYOUT_CHANGE_FUNCTION_NAME = "onLayoutChange";
    private static final String ON_ATTACH_FUNCTION_NAME = "onAttach";
    private static final String ON_POST_ATTACH_FUNCTION_NAME = "onPostAttach";
    private static final String ON_DETACH_FUNCTION_NAME = "onDetach";
    /**
     * A descriptor with a single LayoutNode argument, shared by onLayoutChange, onAttach,
     * onPostAttach and onDetach. It is also used to build the parameter providers for the measure
     * hooks, so only the LayoutNode is forwarded.
     */
    private static final String COMMON_LAYOUT_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";
    private static final String ADD_ANDROID_VIEW_FUNCTION_NAME = "addAndroidView";
    private static final String ADD_ANDROID_VIEW_DESCRIPTION = "(Landroidx/compose/ui/viewinterop/AndroidViewHolder;Landroidx/compose/ui/node/LayoutNode;)V";

    /**
     * The dotted class name that ComposeUi returns; it is one of two targets for the attach and
     * detach callbacks and the only target for onLayoutChange.
     */
    private final String resolvedInstrumentorApi;
    /**
     * Set once at construction; getSensors compares it to decide which method names and
     * descriptors to hook.
     */
    private final ComposeUiVersion composeUiVersion;

    public SessionReplayComposeViewSensor(final ClassResolver classResolver) {
        resolvedInstrumentorApi = ComposeUi.getInstrumentorApi(classResolver);
        composeUiVersion = ComposeUi.getVersion(classResolver);
    }

    @Override
    public boolean matchClass(final ClassInfo classInfo) {
        return ANDROID_COMPOSE_VIEW_SOURCE.equals(classInfo.getName());
    }

    /**
     * Builds a new list on each call: four hooks for every version, then attach, detach and
     * measure hooks whose target methods depend on the version. For example, with V1_8 or later,
     * onPostAttach is hooked at its exit instead of onAttach at its start.
     */
    @Override
    public List<MethodSensor> getSensors() {
        final List<MethodSensor> methodSensorList = new ArrayList<>();
        methodSensorList.add(generateOnAttachedToWindowSensor());
        methodSensorList.add(generateOnDetachedFromWindowSensor());
        methodSensorList.add(generateOnLayoutChangeSensor());
        methodSensorList.add(generateAddAndroidViewSensor());

        if(composeUiVersion.isLaterOrEqual(V1_8)) {
            methodSensorList.add(generateOnPostAttachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
            methodSensorList.add(generateOnPostAttachSensor(resolvedInstrumentorApi));
        } else {
            methodSensorList.add(generateOnAttachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
            methodSensorList.add(generateOnAttachSensor(resolvedInstrumentorApi));
        }

        methodSensorList.add(generateOnDetachSensor("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"));
        methodSensorList.add(generateOnDetachSensor(resolvedInstrumentorApi));

        // V1_4 hooks the two-boolean onRequestMeasure and calls the compose14 API. V1_5 and V1_6
        // hook the three-boolean form with the compose15 API. Every other version, including V1_8,
        // falls through to the three-boolean form with the compose17 API.
        if (composeUiVersion == V1_4) {
            methodSensorList.add(generateOnRequestMeasureSensor_1_4());
        } else if (composeUiVersion == V1_5 || composeUiVersion == V1_6) {
            methodSensorList.add(generateOnRequestMeasureSensor_Post_1_4("com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi"));
        } else {
            methodSensorList.add(generateOnRequestMeasureSensor_Post_1_4("com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi"));
        }

        return methodSensorList;
    }

    /**
     * Injects, at the start of onLayoutChange, a call that passes its LayoutNode argument as the
     * callee's LayoutInfo parameter.
     */
    private MethodSensor generateOnLayoutChangeSensor() {
        final MethodInfo onLayoutChangeInfo = new MethodInfo(ON_LAYOUT_CHANGE_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                onLayoutChangeInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(resolvedInstrumentorApi), "onLayoutChange", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    private MethodSensor generateOnAttachSensor(final String instrumentorApi) {
        final MethodInfo onAttachInfo = new MethodInfo(ON_ATTACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                onAttachInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi), "onAttach", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    /**
     * Uses an exit transformation, so the call runs when onPostAttach returns. It still calls the
     * API's onAttach, so the API gets the same callback name whichever version branch in
     * getSensors chose this hook.
     */
    private MethodSensor generateOnPostAttachSensor(final String instrumentorApi) {
        final MethodInfo onPostAttachInfo = new MethodInfo(ON_POST_ATTACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                onPostAttachInfo,
                new ExitMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi), "onAttach", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    private MethodSensor generateOnDetachSensor(final String instrumentorApi) {
        final MethodInfo onDetachInfo = new MethodInfo(ON_DETACH_FUNCTION_NAME, COMMON_LAYOUT_DESCRIPTION, ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                onDetachInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi), "onDetach", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    /**
     * Targets addAndroidView declared public and final, and calls onAddAndroidView on the fixed
     * API class with the wrapped Android view and the LayoutNode supplied by getViewProvider.
     */
    private MethodSensor generateAddAndroidViewSensor() {
        final MethodInfo addAndroidViewInfo = new MethodInfo(ADD_ANDROID_VIEW_FUNCTION_NAME, ADD_ANDROID_VIEW_DESCRIPTION, ACC_FINAL | ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                addAndroidViewInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"), "onAddAndroidView", "(Landroid/view/View;Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        getViewProvider()
                )
        );
    }

    /**
     * onAttachedToWindow has no parameters, so getRootProvider builds both arguments from this:
     * the view itself and its root layout node.
     */
    private MethodSensor generateOnAttachedToWindowSensor() {
        final MethodInfo onAttachedToWindowInfo = new MethodInfo("onAttachedToWindow", "()V", ACC_PROTECTED, null, new ArrayList<>());
        return new MethodSensorImpl(
                onAttachedToWindowInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"), "onAttachedToWindow", "(Landroid/view/View;Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        getRootProvider()
                )
        );
    }

    /**
     * Only a View is needed here, and the withThis provider supplies it for the single callee
     * argument.
     */
    private MethodSensor generateOnDetachedFromWindowSensor() {
        final MethodInfo onDetachedFromWindowInfo = new MethodInfo("onDetachedFromWindow", "()V", ACC_PROTECTED, null, new ArrayList<>());
        return new MethodSensorImpl(
                onDetachedFromWindowInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"), "onDetachedFromWindow", "(Landroid/view/View;)V"),
                        ParameterInstructionProvider.withThis()
                )
        );
    }

    /**
     * Pushes two values in the callee's argument order (View, LayoutInfo): this, then the result
     * of this.getRoot(). startParameterIndex is not used because the hooked method takes no
     * arguments and local slot 0 holds this in an instance method.
     */
    private ParameterInstructionProvider getRootProvider() {
        return (instructions, startParameterIndex) -> {
            //Load this for view
            instructions.add(new VarInsnNode(ALOAD, 0));

            //this.root
            instructions.add(new VarInsnNode(ALOAD, 0));
            instructions.add(Utils.generateMethodInstructionNode(
                    MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(ANDROID_COMPOSE_VIEW_SOURCE), "getRoot",  "()Landroidx/compose/ui/node/LayoutNode;"))
            );
        };
    }

    /**
     * Pushes the View first and the LayoutNode second to match onAddAndroidView(View, LayoutInfo).
     * startParameterIndex is the local slot of the first argument, and both arguments are object
     * references taking one slot each, so the second sits at startParameterIndex + 1.
     */
    private ParameterInstructionProvider getViewProvider() {
        return (instructions, startParameterIndex) -> {

            //Load the first argument of addAndroidView to stack (the androidview holder)
            instructions.add(new VarInsnNode(ALOAD, startParameterIndex));

            //get view (androidview from androidviewholder)
            instructions.add(Utils.generateMethodInstructionNode(
                    MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash("androidx.compose.ui.viewinterop.AndroidViewHolder"), "getView",  "()Landroid/view/View;"))
            );

            //Load the second argument on the stack (the layout node)
            instructions.add(new VarInsnNode(ALOAD, startParameterIndex + 1));

        };
    }

    /**
     * Hooks the V1_4 signature of onRequestMeasure, which takes a LayoutNode and two booleans. The
     * provider is built from the single-LayoutNode descriptor, so only the node reaches the
     * callee.
     */
    private MethodSensor generateOnRequestMeasureSensor_1_4() {
        final MethodInfo onRequestMeasureInfo = new MethodInfo("onRequestMeasure", "(Landroidx/compose/ui/node/LayoutNode;ZZ)V", ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                onRequestMeasureInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi"), "onRequestMeasure", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

    /**
     * The same hook for the three-boolean signature; the instrumentorApi argument is the versioned
     * API class chosen in getSensors.
     */
    private MethodSensor generateOnRequestMeasureSensor_Post_1_4(final String instrumentorApi) {
        final MethodInfo onRequestMeasureInfo = new MethodInfo("onRequestMeasure", "(Landroidx/compose/ui/node/LayoutNode;ZZZ)V", ACC_PUBLIC, null, new ArrayList<>());
        return new MethodSensorImpl(
                onRequestMeasureInfo,
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi), "onRequestMeasure", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                        ParameterInstructionProvider.withAllParameters(COMMON_LAYOUT_DESCRIPTION)
                )
        );
    }

}
