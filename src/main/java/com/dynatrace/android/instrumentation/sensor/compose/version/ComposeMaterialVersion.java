/*
 * Material versions reported by ComposeMaterial, declared newest first.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

public enum ComposeMaterialVersion {
    V1_10, V1_9, V1_8, V1_7, V1_6, V1_5, V1_4
}
