package com.dynatrace.tools.android.api;

/**
 * Settings for monitoring of the agent internals. byteCodeVerification and failOnWarnings are
 * deactivated; VerificationUtil only warns when they are set.
 */
public interface DebugOptions {

  /**
   * Defines if the agent writes its debug log. Default: {@code false}
   */
  boolean isAgentLogging();

  /**
   * Defines if the agent validates the server certificate. Default: {@code true}
   */
  boolean isCertificateValidation();

  /**
   * Deactivated. Default: {@code false}
   */
  boolean isByteCodeVerification();

  /**
   * Deactivated. Default: {@code false}
   */
  boolean isFailOnWarnings();
}
