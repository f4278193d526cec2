/*
 * Material3 versions reported by ComposeMaterial3, declared newest first.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

public enum ComposeMaterial3Version {
	V1_4, V1_3, V1_2, V1_1;

}
