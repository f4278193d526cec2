package com.dynatrace.tools.android.api;

/**
 * Start values of the autoStart block. Both are null, so a block that only switches auto-start off
 * passes verification, and a block that keeps it on must set both.
 */
public final class StartOptionsDefaults {
  public static final String APPLICATION_ID = null;
  public static final String BEACON_URL = null;

  private StartOptionsDefaults() {
    // no instance allowed
  }
}
