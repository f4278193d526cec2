/*
 * Session Replay defaults: the feature itself is off, while its Jetpack Compose flag defaults to
 * on.
 */
package com.dynatrace.tools.android.api;

public final class SessionReplayOptionsDefaults {

  public static final boolean ENABLED = false;
  public static final boolean COMPOSE_ENABLED = true;

  private SessionReplayOptionsDefaults() {
    // no instance allowed
  }
}
