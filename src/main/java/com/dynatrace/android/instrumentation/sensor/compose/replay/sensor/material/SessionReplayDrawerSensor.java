/*
 * Instruments the Material modal and bottom drawer functions so that drawer state reaches the
 * instrumentor API. The Compose Material version is read once at construction and decides, per
 * drawer, which method is targeted. Version V1_10 targets the private static content lambdas and
 * injects a start-of-method call with the drawer state parameter. Any other version targets the
 * public composable functions and uses dedicated drawer transformations that receive the class
 * resolver. `getSensors` always returns exactly two sensors, modal first and bottom second.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material.ComposeReplayBottomDrawerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material.ComposeReplayModalDrawerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterialVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ALOAD;

/**
 * This sensor instruments the ModalDrawer and BottomDrawer functions of the androidx.compose.material.DrawerKt class.
 * For Compose Material V1_10 the drawer content lambdas are instrumented to pass the drawer state
 * to the instrumentor API at method start.
 * For other versions the composable functions are instrumented by dedicated drawer transformations.
 */
public class SessionReplayDrawerSensor implements SensorGroup<MethodSensor> {

    private static final String DRAWER_SOURCE = "androidx.compose.material.DrawerKt";
    /**
     * Mangled JVM name of the modal drawer composable, matched exactly, together with the
     * descriptor on the next line.
     */
    private static final String MODAL_DRAWER_FUNCTION_NAME =  "ModalDrawer-Gs3lGvM";
    private static final String MODAL_DRAWER_DESCRIPTION = "(Lkotlin/jvm/functions/Function3;Landroidx/compose/ui/Modifier;Landroidx/compose/material/DrawerState;ZLandroidx/compose/ui/graphics/Shape;FJJJLkotlin/jvm/functions/Function2;Landroidx/compose/runtime/Composer;II)V";
    /**
     * Name of the modal drawer content lambda targeted only when the version is V1_10.
     */
    public static final String MODAL_DRAWER_FUNCTION_NAME_1_10 = "ModalDrawer_Gs3lGvM$lambda$0";
    /**
     * The lambda's first parameter is `DrawerState`, so in this static method it sits in local
     * slot 0. The lambda returns `kotlin.Unit` rather than void.
     */
    private static final String MODAL_DRAWER_DESCRIPTION_1_10 = "(Landroidx/compose/material/DrawerState;ZLkotlinx/coroutines/CoroutineScope;JLandroidx/compose/ui/graphics/Shape;JJFLkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function3;Landroidx/compose/foundation/layout/BoxWithConstraintsScope;Landroidx/compose/runtime/Composer;I)Lkotlin/Unit;";
    private static final String BOTTOM_DRAWER_FUNCTION_NAME =  "BottomDrawer-Gs3lGvM";
    private static final String BOTTOM_DRAWER_DESCRIPTION = "(Lkotlin/jvm/functions/Function3;Landroidx/compose/ui/Modifier;Landroidx/compose/material/BottomDrawerState;ZLandroidx/compose/ui/graphics/Shape;FJJJLkotlin/jvm/functions/Function2;Landroidx/compose/runtime/Composer;II)V";
    /**
     * Name of the bottom drawer content lambda targeted only when the version is V1_10.
     */
    public static final String BOTTOM_DRAWER_FUNCTION_NAME_1_10 =  "BottomDrawer_Gs3lGvM$lambda$0";
    /**
     * The first parameter is a boolean, which takes slot 0, so `BottomDrawerState` sits in local
     * slot 1. For example, Z occupies slot 0 and the state reference occupies slot 1.
     */
    private static final String BOTTOM_DRAWER_DESCRIPTION_1_10 = "(ZLandroidx/compose/material/BottomDrawerState;Lkotlin/jvm/functions/Function2;JLkotlinx/coroutines/CoroutineScope;Landroidx/compose/ui/graphics/Shape;JJFLkotlin/jvm/functions/Function3;Landroidx/compose/foundation/layout/BoxWithConstraintsScope;Landroidx/compose/runtime/Composer;I)Lkotlin/Unit;";

    /**
     * Kept so that the non-V1_10 drawer transformations can be constructed with it in
     * `getSensors`.
     */
    private final ClassResolver classResolver;

    /**
     * Determined once in the constructor; every later `getSensors` call branches on this stored
     * value.
     */
    private final ComposeMaterialVersion composeMaterialVersion;

    public SessionReplayDrawerSensor(ClassResolver classResolver) {
        this.classResolver = classResolver;
        composeMaterialVersion = ComposeMaterial.getVersion(classResolver);
    }

    @Override
    public boolean matchClass(ClassInfo classInfo) {
        return DRAWER_SOURCE.equals(classInfo.getName());
    }

    @Override
    public List<MethodSensor> getSensors() {

        // For V1_10 the content lambda is instrumented; for every other version value, the
        // composable function itself is instrumented.
        MethodSensor modalSensor = composeMaterialVersion == ComposeMaterialVersion.V1_10 ? getModalDrawerSensor_1_10(): getModalDrawerSensor();
        // Same version test as the modal drawer, so both sensors always follow the same branch.
        MethodSensor bottomSensor = composeMaterialVersion == ComposeMaterialVersion.V1_10 ? getBottomDrawerSensor_1_10(): getBottomDrawerSensor();
        return List.of(modalSensor, bottomSensor);
    }

    private MethodSensor getModalDrawerSensor() {
        // Public static final composable with the full parameter list, including the `Composer`
        // and the two trailing int parameters.
        MethodInfo methodInfo = new MethodInfo(MODAL_DRAWER_FUNCTION_NAME, MODAL_DRAWER_DESCRIPTION, ACC_PUBLIC | ACC_STATIC | ACC_FINAL, null, new ArrayList<>());

        // The bytecode change for this case is delegated entirely to the dedicated modal drawer
        // transformation.
        MethodTransformation transformation = new ComposeReplayModalDrawerTransformation(this.classResolver);
        return new MethodSensorImpl(methodInfo, transformation);
    }

    private MethodSensor getModalDrawerSensor_1_10() {
        // Private static final lambda, matched by the V1_10 name and descriptor.
        MethodInfo methodInfo = new MethodInfo(MODAL_DRAWER_FUNCTION_NAME_1_10, MODAL_DRAWER_DESCRIPTION_1_10, ACC_PRIVATE | ACC_STATIC | ACC_FINAL, null, new ArrayList<>());

        // The start-of-method call sends local slot 0, which is the `DrawerState` parameter, to
        // `onDrawerStateChange` on the compose17 API class. The result is wrapped in a
        // `MethodSensorImpl` that serves as the transformation for the returned sensor.
        MethodTransformation transformation = new MethodSensorImpl(methodInfo, new StartMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi"),
                        "onDrawerStateChange",
                        "(Landroidx/compose/material/DrawerState;)V"
                ),
                ParameterInstructionProvider.withCustomParameter(ALOAD, 0)));

        return new MethodSensorImpl(methodInfo, transformation);
    }

    private MethodSensor getBottomDrawerSensor() {
        // Public static final composable whose third parameter is `BottomDrawerState`, unlike the
        // modal variant's `DrawerState`.
        MethodInfo methodInfo = new MethodInfo(BOTTOM_DRAWER_FUNCTION_NAME, BOTTOM_DRAWER_DESCRIPTION, ACC_PUBLIC | ACC_STATIC | ACC_FINAL, null, new ArrayList<>());

        // The bytecode change for this case is delegated to the dedicated bottom drawer
        // transformation.
        MethodTransformation transformation = new ComposeReplayBottomDrawerTransformation(this.classResolver);
        return new MethodSensorImpl(methodInfo, transformation);
    }

    private MethodSensor getBottomDrawerSensor_1_10() {
        // Private static final bottom drawer lambda, matched by the V1_10 name and descriptor.
        MethodInfo methodInfo = new MethodInfo(BOTTOM_DRAWER_FUNCTION_NAME_1_10, BOTTOM_DRAWER_DESCRIPTION_1_10, ACC_PRIVATE | ACC_STATIC | ACC_FINAL, null, new ArrayList<>());

        // Calls the `onDrawerStateChange` overload that takes `BottomDrawerState`, loading slot 1
        // because the leading boolean occupies slot 0.
        MethodTransformation transformation = new MethodSensorImpl(methodInfo, new StartMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi"),
                        "onDrawerStateChange",
                        "(Landroidx/compose/material/BottomDrawerState;)V"
                ),
                ParameterInstructionProvider.withCustomParameter(ALOAD, 1)));

        return new MethodSensorImpl(methodInfo, transformation);
    }
}
