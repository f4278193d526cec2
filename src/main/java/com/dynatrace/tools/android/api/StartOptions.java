package com.dynatrace.tools.android.api;

/**
 * If isEnabled is false, both getters must return null. If it is true, applicationId must be
 * non-blank and beaconUrl a valid http(s) URL.
 */
public interface StartOptions {

  /**
   * Defines activation state for the automatic startup of the agent.
   *
   * @return {@code true} if agent is started automatically during application startup
   */
  boolean isEnabled();

  /**
   * The applicationID which identifies the monitored application.
   *
   * @return the application id
   */
  String getApplicationId();

  /**
   * The beacon URL of the server where all monitoring data is sent to. It must be an http or https
   * URL with a path and without query or fragment.
   *
   * @return the beacon url
   */
  String getBeaconUrl();

}
