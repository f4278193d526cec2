package com.dynatrace.tools.android.api;

/**
 * Session Replay settings. Enabling it while Configuration.isUserOptIn is false makes verification
 * of an enabled variant throw.
 */
public interface SessionReplayOptions {

  /**
   * Defines activation state for Session Replay.
   *
   * @return {@code true}: Session Replay is enabled, {@code false}: Session Replay is disabled
   *     <p>To use Session Replay the flag {@code userOptIn} must be enabled too.
   *     <p>Default: {@value SessionReplayOptionsDefaults#ENABLED}
   */
  boolean isEnabled();

  /**
   * Defines for instrumentation of Jetpack Compose framework.
   *
   * @return {@code true} to instrument Jetpack Compose (default)
   * {@code false} to skip instrumentation of Jetpack Compose
   *     <p> Default: {@value SessionReplayOptionsDefaults#COMPOSE_ENABLED}
   */
  boolean isComposeEnabled();
}
