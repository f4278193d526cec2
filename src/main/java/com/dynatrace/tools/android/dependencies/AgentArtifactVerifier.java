package com.dynatrace.tools.android.dependencies;

import com.dynatrace.tools.android.DependencyProducer;
import com.dynatrace.tools.android.Version;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.gradle.api.GradleException;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.result.ResolvedComponentResult;

/**
 * This class verifies that the agent artifacts in the runtime classpath have the same version as
 * the Dynatrace Android Gradle plugin, because the instrumentation calls the agent of its own
 * version.
 *
 * <p>Exceptions are thrown with instructions how to fix the issue.
 */
public class AgentArtifactVerifier implements Consumer<ResolvedComponentResult> {

  private final List<String> artifacts = Arrays.asList(
      DependencyProducer.MOBILE_AGENT,
      DependencyProducer.SESSION_REPLAY,
      DependencyProducer.SESSION_REPLAY_NOOP);

  @Override
  public void accept(ResolvedComponentResult resolvedComponentResult) {
    ModuleVersionIdentifier moduleVersion = resolvedComponentResult.getModuleVersion();
    if (moduleVersion == null
        || !DependencyProducer.AGENT_GROUP.equals(moduleVersion.getGroup())
        || !artifacts.contains(moduleVersion.getName())) {
      return;
    }
    if (!Version.getVersion().equals(moduleVersion.getVersion())) {
      String artifactName = moduleVersion.getGroup() + ":" + moduleVersion.getName();
      throw new GradleException("Version '" + moduleVersion.getVersion() + "' of artifact '"
          + artifactName + "' does not match the version '" + Version.getVersion()
          + "' of the Dynatrace Android Gradle plugin.\n"
          + "The plugin adds the agent artifacts in its own version. Remove the explicit dependency on '"
          + artifactName + "' or any version constraint that changes it, or use version '"
          + Version.getVersion() + "' for it, so that plugin and agent have the same version.");
    }
  }
}
