/*
 * Default values for the agent behavior options; both startup behaviors are off unless configured.
 */
package com.dynatrace.tools.android.api;

public final class AgentBehaviorOptionsDefaults {
  public static final boolean STARTUP_LOAD_BALANCING = false;
  public static final boolean STARTUP_WITH_GRAIL = false;

  private AgentBehaviorOptionsDefaults() {
    // no instance allowed
  }
}
