/*
 * Default values for the Configuration getters: variants are instrumented and crash, native crash
 * and ANR reporting are on, while location monitoring and user opt-in stay off.
 */
package com.dynatrace.tools.android.api;

public final class ConfigurationDefaults {
  public static final boolean ENABLED = true;
  public static final boolean CRASH_REPORTING = true;
  public static final boolean NATIVE_CRASH_REPORTING = true;
  public static final boolean ANR_REPORTING = true;
  public static final boolean LOCATION_MONITORING = false;
  public static final boolean USER_OPT_IN = false;

  private ConfigurationDefaults() {
    // no instance allowed
  }
}
