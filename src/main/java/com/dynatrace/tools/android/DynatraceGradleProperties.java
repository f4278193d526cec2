/*
 * Holds plugin settings read from Gradle project properties and built through the nested
 * PropertyFactory. The factory starts with defaults. fromProject overwrites only properties that
 * are present and non-empty, and it rejects malformed ones with a GradleException. build copies
 * the current factory values into an immutable instance. The setters can also be called directly,
 * before or after fromProject, and the last write to a field wins.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import org.gradle.api.GradleException;
import org.gradle.api.Project;

public class DynatraceGradleProperties {

  private final InstrumentationFlavor instrumentationFlavor;
  private final boolean enableComposeVersionVerification;
  private final int eventThrottlingLimit;
  private final boolean enableOfflineRecovery;
  private final boolean isNewSecondaryServiceEnabled;
  private final int syncImageKbThreshold;

  /**
   * Each field is copied, so later changes to the factory do not affect an instance that was
   * already built.
   */
  private DynatraceGradleProperties(PropertyFactory propertyFactory) {
    this.instrumentationFlavor = propertyFactory.instrumentationFlavor;
    this.enableComposeVersionVerification = propertyFactory.enableComposeVersionVerification;
    this.eventThrottlingLimit = propertyFactory.eventThrottlingLimit;
    this.enableOfflineRecovery = propertyFactory.enableOfflineRecovery;
    this.isNewSecondaryServiceEnabled = propertyFactory.enableNewSecondaryService;
    this.syncImageKbThreshold = propertyFactory.syncImageKbThreshold;
  }

  public InstrumentationFlavor getInstrumentationFlavor() {
    return instrumentationFlavor;
  }

  public boolean isComposeVersionVerificationEnabled() {
    return enableComposeVersionVerification;
  }

  public int eventThrottlingLimit() {
    return eventThrottlingLimit;
  }

  public boolean isOfflineRecoveryEnabled() {
    return enableOfflineRecovery;
  }

  public boolean isNewSecondaryServiceEnabled() {
    return isNewSecondaryServiceEnabled;
  }

  public int getSyncImageKbThreshold() {
    return syncImageKbThreshold;
  }

  @Override
  public String toString() {
    return "DynatraceGradleProperties{"
        + "instrumentationFlavor="
        + instrumentationFlavor
        + ", enableComposeVersionVerification="
        + enableComposeVersionVerification
        + ", enableOfflineRecovery="
        + enableOfflineRecovery
        + ", isNewSecondaryServiceEnabled="
        + isNewSecondaryServiceEnabled
        + ", replaySyncSizeThresholdKb="
        + syncImageKbThreshold
        + '}';
  }

  /**
   * A mutable builder; each with method returns the same factory so calls can be chained.
   */
  public static class PropertyFactory {

    /**
     * These are the Gradle property names that fromProject reads, as set in gradle.properties or
     * with -P on the command line.
     */
    private static final String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";
    private static final String ENABLE_COMPOSE_VERSION_VERIFICATION =
        "dynatrace.enableComposeVersionVerification";
    private static final String EVENT_THROTTLING_LIMIT = "dynatrace.eventThrottlingLimit";
    private static final String ENABLE_OFFLINE_RECOVERY = "dynatrace.enableOfflineRecovery";
    private static final String ENABLE_NEW_SECONDARY_SR_SERVICE =
        "dynatrace.enableNewSecondaryService";
    private static final String REPLAY_SYNC_IMAGE_KB_THRESHOLD = "dynatrace.syncImageKbThreshold";

    /**
     * These defaults apply when a property is absent or empty, or when fromProject is never
     * called.
     */
    private InstrumentationFlavor instrumentationFlavor = InstrumentationFlavor.PLAIN;
    private boolean enableComposeVersionVerification = true;
    private int eventThrottlingLimit = 1000;
    private boolean enableOfflineRecovery = false;
    private boolean enableNewSecondaryService = false;
    private int syncImageKbThreshold = 100;

    public PropertyFactory withInstrumentationFlavor(InstrumentationFlavor instrumentationFlavor) {
      // A null flavor falls back to PLAIN instead of being stored.
      if (instrumentationFlavor == null) {
        instrumentationFlavor = InstrumentationFlavor.PLAIN;
      }
      this.instrumentationFlavor = instrumentationFlavor;
      return this;
    }

    public PropertyFactory withComposeVersionVerificationEnabled(
        boolean enableComposeVersionVerification) {
      this.enableComposeVersionVerification = enableComposeVersionVerification;
      return this;
    }

    public PropertyFactory withOfflineRecoveryEnabled(boolean enableOfflineRecovery) {
      this.enableOfflineRecovery = enableOfflineRecovery;
      return this;
    }

    public PropertyFactory withEventThrottlingLimit(int eventThrottlingLimit) {
      this.eventThrottlingLimit = eventThrottlingLimit;
      return this;
    }

    public PropertyFactory withNewSecondaryServiceEnabled(boolean enableNewSecondaryService) {
      this.enableNewSecondaryService = enableNewSecondaryService;
      return this;
    }

    public PropertyFactory withSyncImageKbThreshold(int syncImageKbThreshold) {
      this.syncImageKbThreshold = syncImageKbThreshold;
      return this;
    }

    /**
     * Missing or empty properties leave the current field values as they are. The casts to String
     * throw ClassCastException if a property holds a non-String object.
     */
    public PropertyFactory fromProject(Project project) {
      try {
        // The raw value is null when the property is absent, and whatever the parser returns then
        // is stored, with null mapped to PLAIN. Only an IllegalArgumentException from the parser
        // is turned into a GradleException.
        withInstrumentationFlavor(
            new InstrumentationFlavorParser()
                .parse((String) project.findProperty(INSTRUMENTATION_FLAVOR)));
      } catch (IllegalArgumentException e) {
        throw new GradleException(
            "Can't parse value from property '" + INSTRUMENTATION_FLAVOR + "'", e);
      }

      String composeVerification =
          (String) project.findProperty(ENABLE_COMPOSE_VERSION_VERIFICATION);
      if (composeVerification != null && !composeVerification.isEmpty()) {
        // Boolean.parseBoolean yields true only for "true", ignoring case, so a value such as
        // "yes" or "1" turns verification off instead of failing. The two flags further down
        // follow the same rule.
        withComposeVersionVerificationEnabled(Boolean.parseBoolean(composeVerification));
      }

      String eventThrottlingLimitProperty = (String) project.findProperty(EVENT_THROTTLING_LIMIT);
      if (eventThrottlingLimitProperty != null && !eventThrottlingLimitProperty.isEmpty()) {
        try {
          final int specifiedLimit = Integer.parseInt(eventThrottlingLimitProperty);
          // Both bounds are inclusive, so 1000 and 5000 are accepted while 999 and 5001 throw.
          // That GradleException is not a NumberFormatException, so it passes the catch below
          // unchanged. Only text such as "abc" or "1.5" reaches that catch.
          if (specifiedLimit >= 1000 && specifiedLimit <= 5000) {
            withEventThrottlingLimit(specifiedLimit);
          } else {
            throw new GradleException(
                "Value of property '" + EVENT_THROTTLING_LIMIT + "' is beyond its valid range of 1000..5000");
          }
        } catch (NumberFormatException nfe) {
          throw new GradleException(
              "The specified property '" + EVENT_THROTTLING_LIMIT + "' is not a number");
        }
      }

      String offlineRecovery = (String) project.findProperty(ENABLE_OFFLINE_RECOVERY);
      if (offlineRecovery != null && !offlineRecovery.isEmpty()) {
        withOfflineRecoveryEnabled(Boolean.parseBoolean(offlineRecovery));
      }

      String newSecondaryService = (String) project.findProperty(ENABLE_NEW_SECONDARY_SR_SERVICE);
      if (newSecondaryService != null && !newSecondaryService.isEmpty()) {
        withNewSecondaryServiceEnabled(Boolean.parseBoolean(newSecondaryService));
      }

      String replaySyncSizeThreshold =
          (String) project.findProperty(REPLAY_SYNC_IMAGE_KB_THRESHOLD);
      if (replaySyncSizeThreshold != null && !replaySyncSizeThreshold.isEmpty()) {
        try {
          // Unlike the throttling limit, any parsable int is accepted here, including zero and
          // negative values, while a value such as "100kb" is rejected as not a number.
          withSyncImageKbThreshold(Integer.parseInt(replaySyncSizeThreshold));
        } catch (NumberFormatException nfe) {
          throw new GradleException(
              "The specified property '" + REPLAY_SYNC_IMAGE_KB_THRESHOLD + "' is not a number");
        }
      }

      return this;
    }

    /**
     * Can be called more than once; each call returns a separate instance holding the current
     * factory values.
     */
    public DynatraceGradleProperties build() {
      return new DynatraceGradleProperties(this);
    }
  }
}
