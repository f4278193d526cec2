package com.dynatrace.tools.android.api;

/**
 * Lifecycle monitoring settings. An enabled block needs at least one active sensor.
 */
public interface LifecycleOptions {

  /**
   * Defines activation state for lifecycle monitoring. Default: {@code true}
   */
  boolean isEnabled();

  /**
   * The lifecycle events that are monitored.
   */
  LifecycleSensors getSensors();
}
