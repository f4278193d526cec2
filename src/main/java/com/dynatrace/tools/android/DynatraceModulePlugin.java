package com.dynatrace.tools.android;

import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

/**
 * Module-level entry point. It validates the environment, creates the Dynatrace extension, then
 * applies InstrumentationPlugin to the module.
 */
public class DynatraceModulePlugin implements Plugin<Project> {
  private final Instantiator instantiator;

  @Inject
  public DynatraceModulePlugin(Instantiator instantiator) {
    this.instantiator = instantiator;
  }

  @Override
  public void apply(Project target) {
    // fail fast if the gradle version used in the project is not the minimum supported
    Utils.verifyGradleVersion();
    // make sure the AGP version on classpath is not too old
    LegacyAgpVersionVerifier.verifyLegacyAgpVersion();

    // This check runs at apply time. The Android application or dynamic-feature plugin must
    // already be applied, or the module is rejected.
    final boolean isAppModule = target.getPlugins().hasPlugin("com.android.application");

    if (!isAppModule && !target.getPlugins().hasPlugin("com.android.dynamic-feature")) {
      throw new GradleException(
          "The Dynatrace Android Gradle Plugin can only be applied to Android application or dynamic-feature modules");
    }

    // This means the older version was added to the buildscript classpath
    if (Utils.isOldPluginApplied()) {
      throw new GradleException(
          "Your build script classpath also contains an older version of the Dynatrace Android Gradle plugin. "
              + "You must remove the old version from your build script classpath.");
    }

    // The root-level plugin is looked up on the root project. A build that uses both plugins fails
    // here.
    if (target.getRootProject().getPlugins().hasPlugin("com.dynatrace.instrumentation")) {
      throw new GradleException(
          "It is not possible to use both Dynatrace plugins ("
              + "'com.dynatrace.instrumentation' and "
              + "'com.dynatrace.instrumentation.module'"
              + ") for the same module.");
    }

    // The extension is created before InstrumentationPlugin is applied.
    DynatracePlugin.createExtension(target, instantiator);
    target.apply(configurationAction -> configurationAction.plugin(InstrumentationPlugin.class));
  }
}
