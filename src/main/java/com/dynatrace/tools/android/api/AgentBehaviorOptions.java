package com.dynatrace.tools.android.api;

/**
 * Agent initialization switches. VerificationUtil rejects startupLoadBalancing when auto-start is
 * enabled and no beacon URL is set.
 */
public interface AgentBehaviorOptions {

  /**
   * Defines if the agent startup should wait for the load balancing request. Not available for
   * AppMon.
   *
   * @return {@code true} if the startup should wait for the load balancing request
   * <p> Default: {@value AgentBehaviorOptionsDefaults#STARTUP_LOAD_BALANCING}
   */
  boolean isStartupLoadBalancing();

  /**
   * Defines if the agent should always connect to a grail enabled endpoint.
   * @return true if grail enabled endpoint should immediately be used
   * Default: {@value AgentBehaviorOptionsDefaults#STARTUP_WITH_GRAIL}
   */
  boolean isStartupWithGrailEnabled();

}
