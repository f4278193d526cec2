package com.dynatrace.tools.android.api;

/**
 * Web request monitoring settings. An enabled block needs at least one active sensor.
 */
public interface WebRequestOptions {

  /**
   * Defines activation state for web request monitoring. Default: {@code true}
   */
  boolean isEnabled();

  /**
   * The HTTP libraries whose requests are monitored.
   */
  WebRequestSensors getSensors();
}
