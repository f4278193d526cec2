/*
 * Keeps the parent's start-of-method call with delegate, view id and action, but sends it to the
 * 1.10 callback class.
 */
package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * The accessibility delegate of Compose UI 1.10.
 */
public class ComposeAccessibilityNodeTransformation_1_10 extends ComposeAccessibilityNodeTransformation {

    public ComposeAccessibilityNodeTransformation_1_10() {
        super("com/dynatrace/android/compose/AccessibilityComposeCallback_1_10");
    }
}
