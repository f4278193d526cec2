/*
 * User action defaults; TIMEOUT 500 and MAX_DURATION 60000 lie inside the ranges VerificationUtil
 * enforces, 100 to 5000 and 100 to 540000.
 */
package com.dynatrace.tools.android.api;

public final class UserActionOptionsDefaults {
  public static final boolean ENABLED = true;
  public static final boolean COMPOSE_ENABLED = true;
  public static final int TIMEOUT = 500;
  public static final int MAX_DURATION = 60000;
  public static final boolean EMPTY_ACTIONS = true;
  public static final boolean NAME_PRIVACY = false;

  private UserActionOptionsDefaults() {
    // no instance allowed
  }
}
