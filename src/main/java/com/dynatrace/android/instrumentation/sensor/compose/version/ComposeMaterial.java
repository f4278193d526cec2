/*
 * Infers the Compose Material library version by probing marker classes through ClassResolver,
 * from newer groups to older. A marker counts as present when its resolved ClassInfo reports
 * isComplete. LayoutUtilKt selects 1.9 or 1.10. Otherwise WindowBoundsCalculator means 1.8,
 * AnchoredDragFinishedSignal defers to a BottomDrawer check that decides 1.7 or 1.6,
 * AnchoredDraggableDefaults means 1.5, and no marker falls back to 1.4.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

public abstract class ComposeMaterial {

    private static final String LAYOUT_UTIL_KT = "androidx.compose.material.internal.LayoutUtilKt";
    private static final String TOP_APPBAR_1_9 = "androidx.compose.material.AppBarKt$TopAppBar$1";
    private static final String WINDOW_BOUNDS_CALCULATOR_1_8 = "androidx.compose.material.WindowBoundsCalculator";
    private static final String ANCHORED_DRAGGABLE_DEFAULTS_1_5 = "androidx.compose.material.AnchoredDraggableDefaults";
    private static final String ANCHORED_DRAG_FINISHED_SIGNAL = "androidx.compose.material.AnchoredDragFinishedSignal";
    private static final String BOTTOM_DRAWER = "androidx.compose.material.DrawerKt$BottomDrawer$2";
    private static final String FUNCTION_2 = "kotlin.jvm.functions.Function2";

    public static ComposeMaterialVersion getVersion(ClassResolver classResolver) {
        // Branch order decides the result when several markers resolve, because the first complete
        // one wins. Example: a classpath with both WindowBoundsCalculator and
        // AnchoredDraggableDefaults yields V1_8.
        if (classResolver.resolveClass(LAYOUT_UTIL_KT).isComplete()) {
            // With LayoutUtilKt present, a complete TopAppBar$1 gives V1_9 and its absence gives
            // V1_10.
            if (classResolver.resolveClass(TOP_APPBAR_1_9).isComplete()) {
                return ComposeMaterialVersion.V1_9;
            } else {
                return ComposeMaterialVersion.V1_10;
            }
        } else if (classResolver.resolveClass(WINDOW_BOUNDS_CALCULATOR_1_8).isComplete()) {
            return ComposeMaterialVersion.V1_8;
        } else if (classResolver.resolveClass(ANCHORED_DRAG_FINISHED_SIGNAL).isComplete()) {
            return getBottomDrawerVersion(classResolver);
        } else if (classResolver.resolveClass(ANCHORED_DRAGGABLE_DEFAULTS_1_5).isComplete()) {
            return ComposeMaterialVersion.V1_5;
        } else {
            return ComposeMaterialVersion.V1_4;
        }
    }

    private static ComposeMaterialVersion getBottomDrawerVersion(ClassResolver classResolver){
        ClassInfo bottomDrawerInfo = classResolver.resolveClass(BOTTOM_DRAWER);
        ClassInfo function2Info =classResolver.resolveClass(FUNCTION_2);
        // V1_7 only when both classes resolve completely and BottomDrawer$2's interfaces contain
        // the string returned by Function2's getName. Any incomplete resolution yields V1_6.
        if (bottomDrawerInfo.isComplete() && function2Info.isComplete() && bottomDrawerInfo.getInterfaces().contains(function2Info.getName())){
            return ComposeMaterialVersion.V1_7;
        } else {
            return ComposeMaterialVersion.V1_6;
        }
    }
}
