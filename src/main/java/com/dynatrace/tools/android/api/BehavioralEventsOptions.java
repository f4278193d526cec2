package com.dynatrace.tools.android.api;

/**
 * Settings for the Behavioral Events.
 */
public interface BehavioralEventsOptions {

  /**
   * Defines if the agent detects rage taps. Default: {@code true}
   */
  boolean isDetectRageTaps();
}
