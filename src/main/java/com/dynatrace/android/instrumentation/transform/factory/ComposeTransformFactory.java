/*
 * Builds the Compose bytecode-instrumentation transformer. generateTransformer reads the Compose
 * UI version through the class resolver and the five feature flags in Sensors, then assembles a
 * list of sensor groups. Each group pairs an exact class-name predicate with one method sensor,
 * which names a target method by name, JVM descriptor and access flags and carries the
 * transformation to apply to it. Version checks decide which names, descriptors and transformation
 * classes are used, because several targets exist in more than one compiled form. The list is
 * handed to a DefaultSubTransformer together with the same resolver.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_10;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_6;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_7;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCheckboxTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCheckboxTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeClickTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeClickTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCombinedClickTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCombinedClickTransformation_1_8;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCombinedClickTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeDependencyCheckerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeNodeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeNodeTransformation_1_10;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeNodeTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposePullRefreshTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeRangeSliderTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeSliderTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeSwipeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeToggleTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeToggleTransformation_1_7;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeTriToggleTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import org.objectweb.asm.Opcodes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ComposeTransformFactory implements TransformerFactory {

    /**
     * Target classes are dotted class names and are compared for exact equality with
     * classInfo.getName() in each group predicate. The descriptors are JVM method descriptors and
     * must match the compiled signature character for character.
     */
    private static final String CLICK_SOURCE = "androidx.compose.foundation.ClickableKt";
    /**
     * Function names are used exactly as compiled, suffixes included. A name or descriptor that
     * differs in any character simply matches no method.
     */
    private static final String CLICK_FUNCTION_NAME = "clickable-O2vRcR0";
    /**
     * The 1_9 click target ends in $default and its descriptor ends with an int and an Object,
     * which is Kotlin's default-argument form. It is therefore a separate method from
     * CLICK_FUNCTION_NAME, and its sensor is added alongside the base one, not in place of it.
     */
    private static final String CLICK_FUNCTION_NAME_1_9 = "clickable-oSLSa3U$default";
    private static final String CLICK_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String CLICK_DESCRIPTION_1_9 = "(Landroidx/compose/ui/Modifier;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Landroidx/compose/foundation/interaction/MutableInteractionSource;Lkotlin/jvm/functions/Function0;ILjava/lang/Object;)Landroidx/compose/ui/Modifier;";

    /**
     * This holds the same class name as CLICK_SOURCE, so click and combined-click sensors all
     * match the same class whichever constant their predicate uses.
     */
    private static final String COMBINED_CLICK_SOURCE = "androidx.compose.foundation.ClickableKt";
    private static final String COMBINED_CLICK_FUNCTION_NAME = "combinedClickable-XVZzFYc";
    private static final String COMBINED_CLICK_FUNCTION_NAME_1_8 = "combinedClickable-auXiCPI";
    private static final String COMBINED_CLICK_FUNCTION_NAME_1_9 = "combinedClickable-hoGz1lA$default";
    private static final String COMBINED_CLICK_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    /**
     * Compared with COMBINED_CLICK_DESCRIPTION, this descriptor has an extra boolean before the
     * last Function0 parameter, so the base descriptor cannot match the 1_8 method.
     */
    private static final String COMBINED_CLICK_DESCRIPTION_1_8 = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;ZLkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String COMBINED_CLICK_DESCRIPTION_1_9 = "(Landroidx/compose/ui/Modifier;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Lkotlin/jvm/functions/Function0;ILjava/lang/Object;)Landroidx/compose/ui/Modifier;";

    /**
     * The Checkbox target is a composable: its descriptor ends with a Composer and two ints and
     * returns void.
     */
    private static final String CHECKBOX_SOURCE = "androidx.compose.material.CheckboxKt";
    private static final String CHECKBOX_FUNCTION_NAME = "Checkbox";
    private static final String CHECKBOX_DESCRIPTION = "(ZLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/CheckboxColors;Landroidx/compose/runtime/Composer;II)V";

    /**
     * The tri-state and the two-state toggle sensors both match this one class and differ only in
     * method name and descriptor.
     */
    private static final String TOGGLE_SOURCE = "androidx.compose.foundation.selection.ToggleableKt";
    private static final String TRI_TOGGLE_FUNCTION_NAME = "triStateToggleable-O2vRcR0";
    private static final String TRI_TOGGLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/ui/state/ToggleableState;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";

    private static final String TOGGLE_FUNCTION_NAME = "toggleable-O2vRcR0";
    private static final String TOGGLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function1;)Landroidx/compose/ui/Modifier;";

    /**
     * The swipe target takes a float and a Continuation and returns Object, which is how a Kotlin
     * suspend function compiles.
     */
    private static final String SWIPE_SOURCE = "androidx.compose.material.SwipeableState";
    private static final String SWIPE_FUNCTION_NAME = "performFling";
    private static final String SWIPE_DESCRIPTION = "(FLkotlin/coroutines/Continuation;)Ljava/lang/Object;";

    /**
     * This method name and descriptor are reused by the semantics, clickable and draggable node
     * sensors. Only the class each group matches, and its transformation, differ.
     */
    private static final String NODE_SOURCE = "androidx.compose.ui.node.BackwardsCompatNode";
    private static final String NODE_FUNCTION_NAME = "onPointerEvent-H0pRuoY";
    private static final String NODE_DESCRIPTION = "(Landroidx/compose/ui/input/pointer/PointerEvent;Landroidx/compose/ui/input/pointer/PointerEventPass;J)V";
    /**
     * All accessibility sensors share this class, name and descriptor whatever the version. Only
     * the transformation class varies.
     */
    private static final String ACCESSIBILITY_NODE_SOURCE = "androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat";
    private static final String ACCESSIBILITY_NODE_FUNCTION_NAME = "performActionHelper";
    private static final String ACCESSIBILITY_NODE_DESCRIPTION = "(IILandroid/os/Bundle;)Z";

    /**
     * This target class sits in the agent's own package, not in Compose. Its sensor is added on
     * every generateTransformer call, and mandatoryClasses reports it.
     */
    private static final String DEPENDENCY_SOURCE = "com.dynatrace.android.agent.conf.ComposeDependencyChecker";
    private static final String DEPENDENCY_FUNCTION_NAME = "hasComposeDependency";
    private static final String DEPENDENCY_FUNCTION_DESCRIPTION = "()Z";

    /**
     * Slider and RangeSlider are both matched in this class.
     */
    private static final String SLIDER_SOURCE = "androidx.compose.material.SliderKt";
    private static final String SLIDER_FUNCTION_NAME = "Slider";
    private static final String SLIDER_DESCRIPTION = "(FLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLkotlin/ranges/ClosedFloatingPointRange;ILkotlin/jvm/functions/Function0;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/SliderColors;Landroidx/compose/runtime/Composer;II)V";

    private static final String RANGE_SLIDER_FUNCTION_NAME = "RangeSlider";
    private static final String RANGE_SLIDER_DESCRIPTION = "(Lkotlin/ranges/ClosedFloatingPointRange;Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLkotlin/ranges/ClosedFloatingPointRange;ILkotlin/jvm/functions/Function0;Landroidx/compose/material/SliderColors;Landroidx/compose/runtime/Composer;II)V";

    private static final String PULL_REFRESH_SOURCE = "androidx.compose.material.pullrefresh.PullRefreshStateKt";
    /**
     * The pull-refresh target returns a PullRefreshState and takes a Composer and two ints, like
     * the other composable targets.
     */
    private static final String PULL_REFRESH_FUNCTION_NAME = "rememberPullRefreshState-UuyPYSY";
    private static final String PULL_REFRESH_DESCRIPTION = "(ZLkotlin/jvm/functions/Function0;FFLandroidx/compose/runtime/Composer;II)Landroidx/compose/material/pullrefresh/PullRefreshState;";

    /**
     * The clickable node class is matched from V1_5 onward. V1_4 instead instruments NODE_SOURCE.
     */
    private static final String CLICKABLE_NODE_SOURCE = "androidx.compose.foundation.AbstractClickableNode";

    /**
     * The draggable node sensor is added for every semantics version except V1_4.
     */
    private static final String DRAGGABLE_NODE_SOURCE = "androidx.compose.foundation.gestures.DraggableNode";

    /**
     * This field is set once in the constructor and read on each generateTransformer call. A null
     * value makes generateTransformer throw NullPointerException at the first flag read.
     */
    private final Sensors definedSensors;

    public ComposeTransformFactory(Sensors definedSensors) {
        this.definedSensors = definedSensors;
    }

    /**
     * The version is resolved once, and then groups are appended in a fixed order: click family,
     * swipe, semantics nodes, sliders, pull refresh, and last the dependency sensor, which is
     * added even when every flag is false. For example, with only composeSlider set and version
     * V1_6, the list ends up with exactly three groups: slider, range slider and dependency.
     * Exceptions from ComposeUi.getVersion propagate through the throws clause.
     */
    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {

        // The version is looked up before any flag is checked, so it is resolved even when no
        // version-dependent sensor is enabled.
        final ComposeUiVersion composeUiVersion = ComposeUi.getVersion(classResolver);

        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();

        // The count of groups here depends on the version. Every version gets clickable, combined
        // clickable, checkbox, tri-toggle and toggle, so five groups. V1_8 adds combined clickable
        // 1_8, for six. V1_9 and V1_10 add the two $default variants, for seven.
        if (definedSensors.composeClickable) {
            sensors.add(generateClickableSensor());
            // the default methods for clickable and combinedClickable for 1_9 and 1_10
            if (composeUiVersion == ComposeUiVersion.V1_9 || composeUiVersion == ComposeUiVersion.V1_10) {
                // These are added in addition to the base clickable group, which is added for
                // every version, because the $default methods are separate targets.
                sensors.add(generateClickableSensor_1_9());
                sensors.add(generateCombinedClickableSensor_1_9());
            }
            // the combinedClickable method for 1_8 needs another signature than all the others
            if (composeUiVersion == ComposeUiVersion.V1_8) {
                // Only V1_8 gets this group. For every other version the 1_8 descriptor would
                // match nothing.
                sensors.add(generateCombinedClickableSensor_1_8());
            }
            // The base combined-clickable group is added for every version, after any
            // version-specific ones.
            sensors.add(generateCombinedClickableSensor());

            // Checkbox and toggleable sensors
            sensors.add(generateCheckboxSensor(composeUiVersion));
            // The tri-toggle sensor uses the same transformation class for every version and
            // passes the version in, unlike checkbox and toggle, which switch classes.
            sensors.add(generateTriToggleableSensor(composeUiVersion));
            sensors.add(generateToggleableSensor(composeUiVersion));

        }

        if (definedSensors.composeSwipeable) {
            // The semantics flag is passed into the swipe transformation, so turning
            // composeSemantics on or off also changes how swipes are instrumented.
            sensors.add(generateSwipeableSensor(definedSensors.composeSemantics));
        }

        // Only this block requires a recognised version. Any value outside the six listed,
        // including null, ends in UnsupportedOperationException and no transformer is returned.
        // With composeSemantics off, an unrecognised version does not stop the build.
        if (definedSensors.composeSemantics) {
            // node sensors depend on the Compose UI version
            if (composeUiVersion == ComposeUiVersion.V1_10) {
                // V1_10 is the only version that uses the _1_10 clickable-node transformation. Its
                // draggable group still uses the shared _1_5 transformation.
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_10());
                sensors.add(generateClickableSemanticsNodeSensor_1_10());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else if (composeUiVersion == ComposeUiVersion.V1_9) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_9());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else if (composeUiVersion == ComposeUiVersion.V1_7
                    || composeUiVersion == ComposeUiVersion.V1_8) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_7());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else if (composeUiVersion == ComposeUiVersion.V1_6) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_6());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else if (composeUiVersion == ComposeUiVersion.V1_4) {
                // V1_4 gets two groups instead of three: the older node sensor on
                // BackwardsCompatNode, and no draggable sensor.
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_4());
                sensors.add(generateSemanticsNodeSensor());
            } else if (composeUiVersion == ComposeUiVersion.V1_5) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_5());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else {
                // Reached only when semantics is enabled and the version matches none of the
                // branches above.
                throw new UnsupportedOperationException("Please add logic into ComposeVersion");
            }
        }

        if (definedSensors.composeSlider) {
            // Both slider sensors read composeSemantics from the field, not from a parameter, so
            // they follow the same flag as the swipe sensor.
            sensors.add(generateSliderSensor());
            sensors.add(generateRangeSliderSensor());
        }

        if (definedSensors.composePullRefresh) {
            sensors.add(generatePullRefreshSensor());
        }

        // The dependency sensor is added unconditionally, after every flag-gated group, so even an
        // all-false Sensors yields a one-group transformer.
        sensors.add(generateDependencySensor());

        // An empty list is passed as the second argument, and the sensor list is passed as built,
        // without copying.
        return new DefaultSubTransformer("ComposeTransformer", new ArrayList<>(), sensors, classResolver);
    }

    // Modifier.clickable event
    private SensorGroup<MethodSensor> generateClickableSensor() {
        // Every factory method builds a fresh MethodInfo and a new transformation instance on each
        // call, so no group shares state with another group or with an earlier call. The access
        // flags recorded here mark a public static final method.
        MethodInfo methodInfo = new MethodInfo(CLICK_FUNCTION_NAME, CLICK_DESCRIPTION, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> CLICK_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeClickTransformation())});
    }

    private SensorGroup<MethodSensor> generateClickableSensor_1_9() {
        // The predicate uses COMBINED_CLICK_SOURCE, but it holds the same class name as
        // CLICK_SOURCE, so this group matches ClickableKt like the base click group.
        MethodInfo methodInfo = new MethodInfo(CLICK_FUNCTION_NAME_1_9, CLICK_DESCRIPTION_1_9, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> COMBINED_CLICK_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeClickTransformation_1_9())});
    }

    // Modifier.combinedClickable event
    private SensorGroup<MethodSensor> generateCombinedClickableSensor() {
        MethodInfo methodInfo = new MethodInfo(COMBINED_CLICK_FUNCTION_NAME, COMBINED_CLICK_DESCRIPTION, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> COMBINED_CLICK_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeCombinedClickTransformation())});
    }

    private SensorGroup<MethodSensor> generateCombinedClickableSensor_1_8() {
        // This group is created only for V1_8, from generateTransformer.
        MethodInfo methodInfo = new MethodInfo(COMBINED_CLICK_FUNCTION_NAME_1_8, COMBINED_CLICK_DESCRIPTION_1_8, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> COMBINED_CLICK_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeCombinedClickTransformation_1_8())});
    }

    private SensorGroup<MethodSensor> generateCombinedClickableSensor_1_9() {
        // This group is created only for V1_9 and V1_10, paired with the $default clickable group.
        MethodInfo methodInfo = new MethodInfo(COMBINED_CLICK_FUNCTION_NAME_1_9, COMBINED_CLICK_DESCRIPTION_1_9, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> COMBINED_CLICK_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeCombinedClickTransformation_1_9())});
    }

    // Checkbox event
    private SensorGroup<MethodSensor> generateCheckboxSensor(final ComposeUiVersion composeUiVersion) {
        // The checkbox target's name, descriptor and class are the same for every version. Only
        // the transformation changes.
        MethodInfo methodInfo = new MethodInfo(CHECKBOX_FUNCTION_NAME, CHECKBOX_DESCRIPTION, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        final MethodTransformation checkboxTransformation;
        // Example: V1_10 gets the argument-free ComposeCheckboxTransformation_1_9, while V1_6 gets
        // ComposeCheckboxTransformation built with V1_6.
        if (composeUiVersion == ComposeUiVersion.V1_9 || composeUiVersion == ComposeUiVersion.V1_10) {
            checkboxTransformation = new ComposeCheckboxTransformation_1_9();
        } else {
            checkboxTransformation = new ComposeCheckboxTransformation(composeUiVersion);
        }
        return new SensorGroupImpl<>(classInfo -> CHECKBOX_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                checkboxTransformation)});
    }

    // TriStateToggle event
    private SensorGroup<MethodSensor> generateTriToggleableSensor(final ComposeUiVersion composeUiVersion) {
        MethodInfo methodInfo = new MethodInfo(TRI_TOGGLE_FUNCTION_NAME, TRI_TOGGLE_DESCRIPTION, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> TOGGLE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeTriToggleTransformation(composeUiVersion))});
    }

    // Toggleable event
    private SensorGroup<MethodSensor> generateToggleableSensor(final ComposeUiVersion composeUiVersion) {
        MethodInfo methodInfo = new MethodInfo(TOGGLE_FUNCTION_NAME, TOGGLE_DESCRIPTION, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        // 1_7 and later use a separate transformation
        final MethodTransformation transformation;
        // Example: V1_6 or V1_5 falls to ComposeToggleTransformation, while V1_8 takes
        // ComposeToggleTransformation_1_7. The method name and descriptor stay the same either
        // way.
        if (composeUiVersion == ComposeUiVersion.V1_7 || composeUiVersion == ComposeUiVersion.V1_8
                || composeUiVersion == ComposeUiVersion.V1_9 || composeUiVersion == ComposeUiVersion.V1_10) {
            transformation = new ComposeToggleTransformation_1_7();
        } else {
            transformation = new ComposeToggleTransformation();
        }
        return new SensorGroupImpl<>(classInfo -> TOGGLE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                transformation)});
    }

    // Swipeable state
    private SensorGroup<MethodSensor> generateSwipeableSensor(final boolean semantics) {
        // ACC_STATIC is left out here because performFling is an instance method of
        // SwipeableState, unlike the static Kt targets.
        MethodInfo methodInfo = new MethodInfo(SWIPE_FUNCTION_NAME, SWIPE_DESCRIPTION, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> SWIPE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeSwipeTransformation(semantics))});
    }

    // Slider
    private SensorGroup<MethodSensor> generateSliderSensor() {
        MethodInfo methodInfo = new MethodInfo(SLIDER_FUNCTION_NAME, SLIDER_DESCRIPTION, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        // The boolean comes from definedSensors at call time, and generateRangeSliderSensor does
        // the same.
        return new SensorGroupImpl<>(classInfo -> SLIDER_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeSliderTransformation(definedSensors.composeSemantics))});
    }

    // Range Slider
    private SensorGroup<MethodSensor> generateRangeSliderSensor() {
        MethodInfo methodInfo = new MethodInfo(RANGE_SLIDER_FUNCTION_NAME, RANGE_SLIDER_DESCRIPTION, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        // This group matches the same class as the Slider group and differs only in name,
        // descriptor and transformation.
        return new SensorGroupImpl<>(classInfo -> SLIDER_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeRangeSliderTransformation(definedSensors.composeSemantics))});
    }

    // Semantics ComposeNode
    private SensorGroup<MethodSensor> generateSemanticsNodeSensor() {
        // This sensor is used only for V1_4 and targets BackwardsCompatNode. Its flags record
        // ACC_PUBLIC alone, as an instance method.
        MethodInfo methodInfo = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeNodeTransformation())});
    }

    // Accessibility ComposeNode
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_4() {
        // The six accessibility factory methods are identical except for the transformation class.
        // Which one runs is decided solely by the version branch in generateTransformer.
        MethodInfo methodInfo = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> ACCESSIBILITY_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeAccessibilityNodeTransformation())});
    }

    // Accessibility ComposeNode
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_5() {
        // This is used for V1_5 only.
        MethodInfo methodInfo = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> ACCESSIBILITY_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeAccessibilityNodeTransformation_1_5())});
    }

    // Accessibility ComposeNode for 1_7 and 1_8
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_7() {
        // This one variant serves both V1_7 and V1_8.
        MethodInfo methodInfo = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> ACCESSIBILITY_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeAccessibilityNodeTransformation_1_7())});
    }

    // Accessibility ComposeNode for 1_10
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_10() {
        // This is used for V1_10 only.
        MethodInfo methodInfo = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> ACCESSIBILITY_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeAccessibilityNodeTransformation_1_10())});
    }

    // Accessibility ComposeNode for 1_9
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_9() {
        // This is used for V1_9 only.
        MethodInfo methodInfo = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> ACCESSIBILITY_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeAccessibilityNodeTransformation_1_9())});
    }

    // Accessibility ComposeNode for 1_6
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_6() {
        // This is used for V1_6 only.
        MethodInfo methodInfo = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> ACCESSIBILITY_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeAccessibilityNodeTransformation_1_6())});
    }

    // Internal check
    private SensorGroup<MethodSensor> generateDependencySensor() {
        // The target takes no arguments and returns a boolean. Its flags are public static without
        // final, unlike the Compose Kt targets.
        MethodInfo methodInfo = new MethodInfo(DEPENDENCY_FUNCTION_NAME, DEPENDENCY_FUNCTION_DESCRIPTION, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> DEPENDENCY_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeDependencyCheckerTransformation())});
    }

    // Pull to Refresh
    private SensorGroup<MethodSensor> generatePullRefreshSensor() {
        // This group is added only when composePullRefresh is set, and it does not depend on the
        // version.
        MethodInfo methodInfo = new MethodInfo(PULL_REFRESH_FUNCTION_NAME, PULL_REFRESH_DESCRIPTION, Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> PULL_REFRESH_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposePullRefreshTransformation())});
    }

    // Pointer events of clickable nodes for 1_10
     private SensorGroup<MethodSensor> generateClickableSemanticsNodeSensor_1_10() {
        // This is used only for V1_10. It matches the same clickable node class as
        // generateClickableSemanticsNodeSensor, but with a different transformation.
        MethodInfo methodInfo = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> CLICKABLE_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeNodeTransformation_1_10())});
    }

    // Pointer events of clickable nodes
    private SensorGroup<MethodSensor> generateClickableSemanticsNodeSensor() {
        // This serves V1_5 through V1_9, and it shares the ComposeNodeTransformation_1_5 class
        // with the draggable sensor.
        MethodInfo methodInfo = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> CLICKABLE_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeNodeTransformation_1_5())});
    }

    // Pointer events of draggable nodes
    private SensorGroup<MethodSensor> generateDraggableSemanticsNodeSensor() {
        // This serves every version from V1_5 to V1_10 with the same transformation, so it needs
        // no version-specific variant.
        MethodInfo methodInfo = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(classInfo -> DRAGGABLE_NODE_SOURCE.equals(classInfo.getName()), new MethodSensor[]{new MethodSensorImpl(methodInfo,
                new ComposeNodeTransformation_1_5())});
    }

    @Override
    public List<String> mandatoryClasses() {
        // List.of returns an unmodifiable list with a single entry, the dependency checker class
        // the unconditional dependency sensor targets.
        return List.of(DEPENDENCY_SOURCE);
    }

    /**
     * This is an immutable, serializable set of five feature flags. The private constructor leaves
     * the Builder and allSensorsActivated as the only ways to create one, and the outer factory
     * reads the private fields directly.
     */
    public static class Sensors implements Serializable {
        private final boolean composeClickable;
        private final boolean composeSwipeable;
        private final boolean composeSemantics;
        private final boolean composeSlider;
        private final boolean composePullRefresh;

        private Sensors(boolean composeClickable, boolean composeSwipeable, boolean composeSemantics, boolean composeSlider, boolean composePullRefresh) {
            this.composeClickable = composeClickable;
            this.composeSwipeable = composeSwipeable;
            this.composeSemantics = composeSemantics;
            this.composeSlider = composeSlider;
            this.composePullRefresh = composePullRefresh;
        }

        /**
         * All five flags are set to true. This enables every flag-gated group, so a Compose
         * version outside the six handled in generateTransformer then throws because of the
         * semantics branch.
         */
        public static Sensors allSensorsActivated(){
            return new Builder().withComposeClickable(true).withComposeSwipeable(true).withComposeSemantics(true)
                    .withComposeSlider(true).withComposePullRefresh(true).build();
        }

        /**
         * Builder fields start false, so any flag not set stays off. For example, new
         * Builder().withComposeSlider(true).build() enables only the slider sensors. Each setter
         * returns this for chaining.
         */
        public static class Builder {
            private boolean composeClickable;
            private boolean composeSwipeable;
            private boolean composeSemantics;
            private boolean composeSlider;
            private boolean composePullRefresh;

            public Builder withComposeClickable(boolean composeClickable) {
                this.composeClickable = composeClickable;
                return this;
            }

            public Builder withComposeSwipeable(boolean composeSwipeable) {
                this.composeSwipeable = composeSwipeable;
                return this;
            }

            public Builder withComposeSemantics(boolean composeSemantics) {
                this.composeSemantics = composeSemantics;
                return this;
            }

            public Builder withComposeSlider(boolean composeSlider) {
                this.composeSlider = composeSlider;
                return this;
            }

            public Builder withComposePullRefresh(boolean composePullRefresh) {
                this.composePullRefresh = composePullRefresh;
                return this;
            }

            /**
             * Each call copies the current flag values into a new Sensors, so later setter calls
             * on the same Builder do not affect Sensors objects already built.
             */
            public Sensors build() {
                return new Sensors(composeClickable, composeSwipeable, composeSemantics, composeSlider, composePullRefresh);
            }
        }
    }

}
