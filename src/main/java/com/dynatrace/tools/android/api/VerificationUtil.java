/*
 * Checks one variant's Configuration and stops at the first broken rule by throwing an
 * IllegalArgumentException whose message begins with the caller's prefix. The public
 * verifyVariantConfiguration runs the checks in a fixed order: Session Replay against user opt-in,
 * auto start values, user action, web request and lifecycle sensors, exclusion lists and filters,
 * then load balancing. It ends by logging warnings for two debug flags, which never fail. The
 * private helpers each test one kind of value (blank string, string list, int range, URL,
 * catch-all filter) and keep no state, so the only shared member is the logger.
 */
package com.dynatrace.tools.android.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that collects all verification methods, so they are reusable
 */
public final class VerificationUtil {

  private static final Logger logger = LoggerFactory.getLogger("VerificationUtil");

  private VerificationUtil() {
    // no instance allowed
  }

  /**
   * Rejects null and whitespace-only values; propertyValue is the property name used in the
   * message, not the value being tested.
   */
  private static void verifyStringValue(String value, String errorMsgPrefix, String propertyValue) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(
          errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
    }
  }

  /**
   * Same blank test as verifyStringValue, but the message also names the position of the offending
   * entry in the exclusion filter list.
   */
  private static void verifyFilterStringValue(
      String value, String errorMsgPrefix, String propertyValue, int index) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(
          errorMsgPrefix
              + "The exclusion filter at index "
              + index
              + " has an invalid value for property '"
              + propertyValue
              + "'");
    }
  }

  private static void verifyStringValues(
      List<String> values, String errorMsgPrefix, String propertyValue) {
    if (values == null) {
      throw new IllegalArgumentException(
          errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
    }
    if (values.size() == 0) {
      throw new IllegalArgumentException(
          errorMsgPrefix + "Empty collection for property '" + propertyValue + "'");
    }

    verifyListContent(values, errorMsgPrefix, propertyValue);
  }

  /**
   * An empty list passes; a null list fails here, and a null or blank item fails in
   * verifyListContent.
   */
  private static void verifyOptionalStringValues(
      List<String> values, String errorMsgPrefix, String propertyValue) {
    if (values == null) {
      throw new IllegalArgumentException(
          errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
    }

    verifyListContent(values, errorMsgPrefix, propertyValue);
  }

  /**
   * Stops at the first null or blank entry; the message names the property but not the position of
   * the entry.
   */
  private static void verifyListContent(
      List<String> values, String errorMsgPrefix, String propertyValue) {
    for (String value : values) {
      if (value == null || value.trim().isEmpty()) {
        throw new IllegalArgumentException(
            errorMsgPrefix + "Property '" + propertyValue + "' contains an invalid value");
      }
    }
  }

  /**
   * Both borders are inclusive: with 100 and 5000, the values 100 and 5000 pass while 99 and 5001
   * fail, each with its own message.
   */
  private static void verifyIntValue(
      int value, String errorMsgPrefix, String propertyValue, int lowerBorder, int upperBorder) {
    if (value < lowerBorder) {
      throw new IllegalArgumentException(
          errorMsgPrefix
              + "For property '"
              + propertyValue
              + "' values below "
              + lowerBorder
              + " are not accepted");
    } else if (value > upperBorder) {
      throw new IllegalArgumentException(
          errorMsgPrefix
              + "For property '"
              + propertyValue
              + "' values above "
              + upperBorder
              + " are not accepted");
    }
  }

  private static void verifyUrlValue(
      String value, String errorMsgPrefix, String propertyValue, boolean mustHavePath) {
    // The blank check runs first, so a null or blank value never reaches the URL constructor and
    // gets the plain invalid-value message.
    verifyStringValue(value, errorMsgPrefix, propertyValue);
    try {
      // Text without a known protocol makes the constructor throw MalformedURLException, which the
      // catch below turns into IllegalArgumentException with the cause kept.
      URL url = new URL(value);
      boolean isHttpProtocol =
          (url.getProtocol().equals("https") || url.getProtocol().equals("http"));
      // With mustHavePath, a URL that ends right after the host has an empty path and fails, while
      // one ending in a slash has the path "/" and passes.
      boolean validPath = !mustHavePath || url.getPath().length() > 0;
      // Besides a non-http(s) protocol or missing path, any query or fragment also makes the URL
      // invalid.
      if (!isHttpProtocol || !validPath || url.getQuery() != null || url.getRef() != null) {
        throw new IllegalArgumentException(
            errorMsgPrefix + "Invalid URL value for property '" + propertyValue + "'");
      }
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(
          errorMsgPrefix + "Invalid URL value for property '" + propertyValue + "'", e);
    }
  }

  /**
   * A filter whose class, method and description patterns are all ".*" would match everything, so
   * it is rejected as defining no rule; it runs after the blank checks, so the three getters are
   * not null here.
   */
  private static void verifyFilterNotEmpty(
      ExcludeFilterOptions filter, int index, String errorMsgPrefix) {
    if (filter.getClassName().equals(".*")
        && filter.getMethodName().equals(".*")
        && filter.getMethodDescription().equals(".*")) {
      throw new IllegalArgumentException(
          errorMsgPrefix
              + "The exclusion filter at index "
              + index
              + " has not defined any valid filter rules");
    }
  }

  public static void verifyVariantConfiguration(
      String errorMsgPrefix, Configuration configuration) {
    // A disabled variant is not checked at all; every rule below applies only to enabled variants.
    if (!configuration.isEnabled()) return;

    // Session Replay needs user opt-in, so an enabled Session Replay with opt-in off fails before
    // any other setting is looked at.
    if (configuration.getSessionReplay().isEnabled() && !configuration.isUserOptIn()) {
      throw new IllegalArgumentException(
          errorMsgPrefix + "Property 'userOptIn' must be enabled when Session Replay is used");
    }

    StartOptions autoStartOptions = configuration.getAutoStart();
    // Without auto start, the application id and beacon URL must both be left null because the
    // startup values then come from the startup call in the app; setting either one fails.
    if (!autoStartOptions.isEnabled()) {
      if (autoStartOptions.getApplicationId() != null || autoStartOptions.getBeaconUrl() != null) {
        throw new IllegalArgumentException(
            errorMsgPrefix
                + "The agent startup parameters must be defined via the configuration builder in the Dynatrace.startup method");
      }
    } else {
      // With auto start, the application id must be non-blank and the beacon URL must be http or
      // https with a path and no query or fragment.
      verifyStringValue(autoStartOptions.getApplicationId(), errorMsgPrefix, "applicationId");
      verifyUrlValue(autoStartOptions.getBeaconUrl(), errorMsgPrefix, "beaconUrl", true);
    }

    UserActionOptions userActionOptions = configuration.getUserActions();
    // Checks apply only when user actions are on: at least one active sensor, timeout within 100
    // to 5000 and maxDuration within 100 to 540000.
    if (userActionOptions.isEnabled()) {
      UserActionSensors sensors = userActionOptions.getSensors();
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(
            errorMsgPrefix + "User action monitoring is enabled but all sensors are deactivated");
      }
      verifyIntValue(userActionOptions.getTimeout(), errorMsgPrefix, "timeout", 100, 5000);
      verifyIntValue(userActionOptions.getMaxDuration(), errorMsgPrefix, "maxDuration", 100, 540000);
      // Equal values pass; for example timeout 500 with maxDuration 400 fails even though both lie
      // inside their own ranges.
      if (userActionOptions.getMaxDuration() < userActionOptions.getTimeout()) {
        throw new IllegalArgumentException(errorMsgPrefix
            + "Property 'maxDuration' must be greater than the property 'timeout'");
      }
      // Compose user actions need at least one active Compose sensor; when none is active the
      // check always fails, and the message only differs by whether compose semantics was
      // requested.
      if (userActionOptions.isComposeEnabled()
        && !userActionOptions.getSensors().hasComposeActiveSensors()) {
        if (userActionOptions.getSensors().isComposeSemantics()) {
          throw new IllegalArgumentException(
            errorMsgPrefix + "To use semantics information at least one sensor should be enabled");
        }
            throw new IllegalArgumentException(
                errorMsgPrefix
                    + "User action monitoring for Jetpack Compose is enabled but all Jetpack"
                    + " Compose sensors are deactivated");

      }
    }

    WebRequestOptions webRequestOptions = configuration.getWebRequests();
    // Web request and lifecycle checks follow the same rule as user actions: enabled monitoring
    // needs at least one active sensor.
    if (webRequestOptions.isEnabled()) {
      WebRequestSensors sensors = webRequestOptions.getSensors();
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(
            errorMsgPrefix + "Web request monitoring is enabled but all sensors are deactivated");
      }
    }

    LifecycleOptions lifecycleOptions = configuration.getLifecycle();
    if (lifecycleOptions.isEnabled()) {
      LifecycleSensors sensors = lifecycleOptions.getSensors();
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(
            errorMsgPrefix + "Lifecycle monitoring is enabled but all sensors are deactivated");
      }
    }

    // Exclusion lists may be empty, but a null list or a blank entry fails.
    ExcludeOptions excludeOptions = configuration.getExclude();
    verifyOptionalStringValues(excludeOptions.getPackages(), errorMsgPrefix, "packages");
    verifyOptionalStringValues(excludeOptions.getClasses(), errorMsgPrefix, "classes");
    verifyOptionalStringValues(excludeOptions.getMethods(), errorMsgPrefix, "methods");
    // Each filter is checked field by field before the catch-all test, so the index in the message
    // points at the first bad filter in list order.
    for (int i = 0; i < excludeOptions.getFilters().size(); i++) {
      ExcludeFilterOptions filter = excludeOptions.getFilters().get(i);
      verifyFilterStringValue(filter.getClassName(), errorMsgPrefix, "className", i);
      verifyFilterStringValue(filter.getMethodName(), errorMsgPrefix, "methodName", i);
      verifyFilterStringValue(
          filter.getMethodDescription(), errorMsgPrefix, "methodDescription", i);
      verifyFilterNotEmpty(filter, i, errorMsgPrefix);
    }

    AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
    if (autoStartOptions.isEnabled()
        && autoStartOptions.getBeaconUrl() == null
        && agentBehaviorOptions.isStartupLoadBalancing()) {
      throw new IllegalArgumentException(
          errorMsgPrefix + "The property 'startupLoadBalancing' is not available for AppMon");
    }

    DebugOptions debugOptions = configuration.getDebug();
    // Debug flags only produce warnings and never stop the build.
    if (debugOptions.isByteCodeVerification()) {
      logger.warn("Since version 8.245, the property 'byteCodeVerification' is deactivated in the Dynatrace Android Gradle plugin. It will be removed in the next major version.");
    }
    if (debugOptions.isFailOnWarnings()) {
      logger.warn("Since version 8.249, the property 'failOnWarnings' is deactivated in the Dynatrace Android Gradle plugin. It will be removed in the next major version.");
    }
  }

}
