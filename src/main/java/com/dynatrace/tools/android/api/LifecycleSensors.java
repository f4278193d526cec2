package com.dynatrace.tools.android.api;

/**
 * One switch per monitored lifecycle, both on by default.
 */
public interface LifecycleSensors {

  /**
   * @return {@code true} if the application startup is monitored
   */
  boolean isApplication();

  /**
   * @return {@code true} if activity lifecycles are monitored
   */
  boolean isActivity();

  /**
   * @return {@code true} if at least one sensor is active
   */
  boolean hasActiveSensors();
}
