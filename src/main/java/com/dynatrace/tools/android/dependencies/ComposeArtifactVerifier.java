/*
 * Checks each resolved dependency against three Jetpack Compose artifacts and fails the build when
 * a listed artifact's version is not a supported stable release. accept is called once per
 * component; it builds a group:name key and passes only listed artifacts on to verify. verify
 * parses the version with a regex and rejects, in this order, versions it cannot match, versions
 * with a suffix, versions below 1.4, and versions above minor 10 or major 1, each with a
 * GradleException. Most messages end with the hint for turning Compose instrumentation off;
 * accepted versions are only logged at debug level.
 */
package com.dynatrace.tools.android.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.GradleException;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class verifies that the artifacts with Jetpack Compose code in runtime classpath are
 * supported by Dynatrace Android Gradle plugin instrumentation. We keep a list of the artifacts and
 * we check the version is matching the request
 *
 * <p>Exceptions are thrown with instructions how to fix the issue.
 */
public class ComposeArtifactVerifier implements Consumer<ResolvedComponentResult> {
  private static final Logger logger = LoggerFactory.getLogger("ComposeArtifactVerifier");
  /**
   * The supported range is major 1 with minor 4 to 10 inclusive and any patch; for example 1.4.0
   * and 1.10.3 pass, while 1.3.9 and 1.11.0 fail.
   */
  private static final int MAJOR_VERSION = 1;
  private static final int MINOR_LOWER_BORDER = 4;
  private static final int MINOR_UPPER_BORDER = 10;
  /**
   * Appended to every failure except the too-new case, because turning off both Compose flags
   * avoids the Compose version check.
   */
  private static final String DISABLE_COMPOSE_HINT = ""
      + "- userActions.composeEnabled = false\n"
      + "- sessionReplay.composeEnabled = false\n\n"
      + "Example:\n"
      + "dynatrace {\n"
      + "  configurations {\n"
      + "    sampleConfig {\n"
      + "      userActions { composeEnabled false }\n"
      + "      sessionReplay { composeEnabled false }\n"
      + "    }\n"
      + "  }\n"
      + "}";

  /**
   * Entries use group:name to match the key accept builds; the match is exact, so other artifacts
   * in the same groups are not checked.
   */
  private final List<String> artifacts = new ArrayList<>();

  public ComposeArtifactVerifier() {
    artifacts.add("androidx.compose.foundation:foundation");
    artifacts.add("androidx.compose.ui:ui");
    artifacts.add("androidx.compose.material:material");
  }

  @Override
  public void accept(ResolvedComponentResult resolvedComponentResult) {
    ModuleVersionIdentifier moduleVersion = resolvedComponentResult.getModuleVersion();
    // Components without a module version are skipped rather than failing.
    if (moduleVersion == null) {
      return;
    }
    String combinedName = moduleVersion.getGroup() + ":" + moduleVersion.getName();
    if (artifacts.contains(combinedName)) {
      verify(combinedName, moduleVersion.getVersion());
    }
  }

  private void verify(String artifactName, String version) {
    final Pattern versionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([a-zA-Z0-9]+))?");
    final Matcher matcher = versionPattern.matcher(version);
    if (!matcher.matches()) {
      throw new GradleException(
        "Dynatrace Android Gradle plugin detected an unknown version '" + version
          + "' of artifact '" + artifactName + "'.\nPlease reach out to the Dynatrace support team "
          + "and temporarily deactivate Jetpack Compose instrumentation in the Dynatrace configuration by disabling"
          + " both of these flags:\n" + DISABLE_COMPOSE_HINT);
    }
    if (matcher.group(4) != null) {
      throw new GradleException("Version '" + version + "' of artifact '" + artifactName
        + "' is not supported. Dynatrace Android Gradle plugin only supports the instrumentation of stable versions.\n"
        + "You can either switch to a stable version or deactivate Jetpack Compose instrumentation in the Dynatrace "
        + "configuration by disabling both of these flags:\n"
        + DISABLE_COMPOSE_HINT);
    }

    // The groups hold only digits, so parseInt can fail only when a number is larger than
    // Integer.MAX_VALUE.
    try {
      int major = Integer.parseInt(matcher.group(1));
      int minor = Integer.parseInt(matcher.group(2));
      // The patch part is ignored: 1.4.0 passes and 1.3.99 fails, and any major 0 version fails
      // too.
      if ((major == MAJOR_VERSION && minor < MINOR_LOWER_BORDER) || major < MAJOR_VERSION) {
        throw new GradleException("Version '" + version + "' of artifact '" + artifactName
          + "' is not supported. We recommend updating Jetpack Compose to the latest stable version. "
          + "If this is not possible for you, the minimum supported version is 1."
          + MINOR_LOWER_BORDER + ".0.\n" + "You can also deactivate Jetpack Compose instrumentation in the Dynatrace "
          + "configuration by disabling both of these flags:\n" + DISABLE_COMPOSE_HINT);
      }
      // Versions such as 1.11.0 or 2.0.0 fail with a hint to update the plugin instead of the hint
      // to disable Compose.
      if ((major == MAJOR_VERSION && minor > MINOR_UPPER_BORDER) || major > MAJOR_VERSION) {
        throw new GradleException("Version '" + version + "' of artifact '" + artifactName
                + "' is not supported. Please use the latest version of the Dynatrace Android "
                + "Gradle plugin.");
      }
    } catch (NumberFormatException e) {
      throw new GradleException(
        "Dynatrace Android Gradle plugin is unable to parse the version '" + version
          + "' of artifact '" + artifactName + "'. Please reach out to the Dynatrace support team and temporarily"
          + " deactivate Jetpack Compose instrumentation in the Dynatrace configuration by disabling both of these "
          + "flags:\n" + DISABLE_COMPOSE_HINT);
    }
    logger.debug(artifactName + " version " + version + " confirmed");
  }
}
