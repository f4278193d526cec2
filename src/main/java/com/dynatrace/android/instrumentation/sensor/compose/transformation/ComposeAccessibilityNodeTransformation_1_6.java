/*
 * Keeps the parent's start-of-method call with delegate, view id and action, but sends it to the
 * 1.6 callback class.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * The accessibility delegate of Compose UI 1.6.
 */
public class ComposeAccessibilityNodeTransformation_1_6 extends ComposeAccessibilityNodeTransformation {

    public ComposeAccessibilityNodeTransformation_1_6() {
        super("com/dynatrace/android/compose/AccessibilityComposeCallback_1_6");
    }
}
