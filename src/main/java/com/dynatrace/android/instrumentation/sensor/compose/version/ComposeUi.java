/*
 * Detects the Compose UI version by checking marker classes from newest (Interpolatable, 1.10) to
 * oldest (EmptySemanticsModifier, 1.5). It returns the first one whose ClassInfo is complete, and
 * V1_4 when none is. The two helper methods pass that result to ComposeUiVersion to get an
 * internal package path or an instrumentor API class name, and each call runs detection again.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

import com.dynatrace.android.instrumentation.ClassResolver;

public abstract class ComposeUi {

    private static final String EMPTY_SEMANTICS_MODIFIER_1_5 = "androidx.compose.ui.semantics.EmptySemanticsModifier";
    private static final String RESOURCE_RESOLUTION_EXCEPTION_1_6 = "androidx.compose.ui.res.ResourceResolutionException";
    private static final String APPROACH_LAYOUT_MODIFIER_1_7 = "androidx.compose.ui.layout.ApproachLayoutModifierNode";
    private static final String LAYOUT_INFO_ANDROID_1_8 = "androidx.compose.ui.layout.LayoutInfo_androidKt";
    private static final String SHADOW_1_9 = "androidx.compose.ui.graphics.shadow.Shadow";
    private static final String INTERPOLATABLE_1_10 = "androidx.compose.ui.graphics.Interpolatable";

    public static ComposeUiVersion getVersion(ClassResolver classResolver){
        // Checks stop at the first complete class. Example: Shadow and LayoutInfo_androidKt
        // present without Interpolatable gives V1_9.
        if (classResolver.resolveClass(INTERPOLATABLE_1_10).isComplete()) {
            return ComposeUiVersion.V1_10;
        } else if (classResolver.resolveClass(SHADOW_1_9).isComplete()) {
            return ComposeUiVersion.V1_9;
        } else if (classResolver.resolveClass(LAYOUT_INFO_ANDROID_1_8).isComplete()) {
            return ComposeUiVersion.V1_8;
        } else if (classResolver.resolveClass(APPROACH_LAYOUT_MODIFIER_1_7).isComplete()) {
            return ComposeUiVersion.V1_7;
        } else if (classResolver.resolveClass(RESOURCE_RESOLUTION_EXCEPTION_1_6).isComplete()) {
            return ComposeUiVersion.V1_6;
        } else if (classResolver.resolveClass(EMPTY_SEMANTICS_MODIFIER_1_5).isComplete()) {
             return ComposeUiVersion.V1_5;
        } else {
            return ComposeUiVersion.V1_4;
        }
    }

    /**
     * Returns a slash-separated path; getInstrumentorApi below returns a dotted class name
     * instead.
     */
    public static String getVersionPackage(ClassResolver classResolver) {
        return ComposeUiVersion.getVersionPackage(getVersion(classResolver));
    }

    public static String getInstrumentorApi(ClassResolver classResolver) {
        return ComposeUiVersion.getInstrumentorApi(getVersion(classResolver));
    }
}
