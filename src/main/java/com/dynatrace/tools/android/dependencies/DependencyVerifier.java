/*
 * Hooks into the resolution of a named Gradle configuration so that, once it is resolved, every
 * resolved component goes to the agent artifact check and, when Compose is enabled, also to the
 * Compose check. Nothing is checked when the hook is registered; failures appear as exceptions
 * during resolution.
 */
package com.dynatrace.tools.android.dependencies;

import java.util.function.Consumer;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.UnknownConfigurationException;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class sets a hook to the Gradle dependency resolution, so it can react when
 * dependencies are ready.
 */
public class DependencyVerifier {
  private static final Logger logger = LoggerFactory.getLogger("DependencyVerifier");
  private final Project project;

  public DependencyVerifier(Project project) {
    this.project = project;
  }

  public void configureArtifactVerification(String configurationName, boolean isComposeEnabled) {
    try {
      // verify all resolved components once the configuration has been resolved
      Consumer<ResolvedComponentResult> verifier = new AgentArtifactVerifier();
      if (isComposeEnabled) {
        // andThen runs the agent check first; if it throws, the Compose check does not run for
        // that component.
        verifier = verifier.andThen(new ComposeArtifactVerifier());
      }
      // The lambda needs an effectively final variable, so the verifier that may have been
      // reassigned is copied here.
      final Consumer<ResolvedComponentResult> finalVerifier = verifier;

      Configuration configuration = project.getConfigurations().getByName(configurationName);
      configuration
          .getIncoming()
          .afterResolve(resolvableDependencies ->
                  resolvableDependencies.getResolutionResult().getAllComponents()
                      .forEach(finalVerifier));

    } catch (UnknownConfigurationException e) {
      // An unknown configuration name only logs a warning, so the build continues without artifact
      // verification.
      logger.warn("Could not verify agent artifacts in configuration '" + configurationName + "'");
      logger.debug("Agent artifact verification canceled because of error: ", e);
    }
  }
}
