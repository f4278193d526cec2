/*
 * Checks that the Android Gradle plugin version in use lies in the supported range and throws for
 * anything outside it. The range runs from 7.0 inclusive up to the 10.0 alpha 1 preview exclusive.
 * Preview versions also get a log notice.
 */
package com.dynatrace.tools.android;

import com.android.build.api.AndroidPluginVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgpVersionVerifier {

  private static final Logger logger = LoggerFactory.getLogger("AgpVersionVerifier");
  private static final AndroidPluginVersion MIN_VERSION = new AndroidPluginVersion(7, 0);
  /**
   * Using the first 10.0 alpha as the exclusive upper bound rejects that preview and every later
   * 10.x version, while all 9.x versions pass.
   */
  private static final AndroidPluginVersion MAX_VERSION =
      new AndroidPluginVersion(10, 0).alpha(1); // exclusive

  private static boolean isVersionTooLow(AndroidPluginVersion curVersion) {
    // The lower bound is inclusive: 7.0 compares equal and passes, while any 6.x version fails.
    return curVersion.compareTo(MIN_VERSION) < 0;
  }

  private static boolean isVersionTooHigh(AndroidPluginVersion curVersion) {
    // exclusive
    return curVersion.compareTo(MAX_VERSION) >= 0;
  }

  public static void verifyAgpVersion(AndroidPluginVersion androidPluginVersion) {
    // A preview only produces a log line here; it is still rejected below if it lies outside the
    // range.
    if (androidPluginVersion.getPreviewType() != null) {
      logger.info(
          "[Dynatrace] Preview version of the Android Gradle plugin detected. For production builds a stable Android Gradle plugin version is recommended.");
    }

    if (isVersionTooHigh(androidPluginVersion) || isVersionTooLow(androidPluginVersion)) {
      throw new RuntimeException(
          androidPluginVersion
              + " is not supported. Make sure to use the latest version of the "
              + "Dynatrace Android Gradle Plugin");
    }
  }
}
