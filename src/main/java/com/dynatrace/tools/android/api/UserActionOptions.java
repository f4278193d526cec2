package com.dynatrace.tools.android.api;

/**
 * User action monitoring settings. For an enabled block, VerificationUtil requires an active
 * sensor, a timeout in 100..5000, a maxDuration in 100..540000 not below the timeout, and, with
 * Compose on, an active Compose sensor.
 */
public interface UserActionOptions {

  /**
   * Defines activation state for user action monitoring.
   * <p> Default: {@value UserActionOptionsDefaults#ENABLED}
   */
  boolean isEnabled();

  /**
   * Defines if user actions of Jetpack Compose are monitored.
   * <p> Default: {@value UserActionOptionsDefaults#COMPOSE_ENABLED}
   */
  boolean isComposeEnabled();

  /**
   * The time in milliseconds a user action waits for child events before it is closed.
   * <p> Default: {@value UserActionOptionsDefaults#TIMEOUT}
   */
  int getTimeout();

  /**
   * The maximum duration of a user action in milliseconds.
   * <p> Default: {@value UserActionOptionsDefaults#MAX_DURATION}
   */
  int getMaxDuration();

  /**
   * Defines if user actions without child events are sent.
   * <p> Default: {@value UserActionOptionsDefaults#EMPTY_ACTIONS}
   */
  boolean isEmptyActions();

  /**
   * Defines if the names of user actions are masked.
   * <p> Default: {@value UserActionOptionsDefaults#NAME_PRIVACY}
   */
  boolean isNamePrivacy();

  /**
   * The sensors that detect user actions.
   */
  UserActionSensors getSensors();
}
