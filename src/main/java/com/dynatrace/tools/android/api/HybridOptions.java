package com.dynatrace.tools.android.api;

import java.util.List;

/**
 * Hybrid Monitoring settings. verifyVariantConfiguration does not read these, so domain lists get
 * no null or blank-entry checks there.
 */
public interface HybridOptions {
  /**
   * Defines activation state for the Hybrid Monitoring.
   *
   * @return {@code true}: Hybrid Monitoring is enabled, {@code false}: Hybrid Monitoring is disabled
   */
  boolean isEnabled();

  /**
   * List of domains used in the scope of HybridMonitoring.
   *
   * @return list of entered domains
   */
  List<String> getDomains();

  /**
   * List of HTTPS domains used in the scope of HybridMonitoring.
   *
   * @return list of entered domains
   */
  List<String> getHttpsDomains();

  /**
   * Enables or disables the cookie persistence for `file://` URLs
   * @return {@code true}: cookie supported, {@code false}: cookie not supported
   */
  boolean isFileDomainCookies();

}
