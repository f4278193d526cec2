/*
 * Root-project Gradle plugin that checks the Gradle and legacy AGP versions and fails if an older
 * copy of the plugin is also on the build script classpath. It then registers the "dynatrace"
 * extension and applies InstrumentationPlugin to every subproject that applies the Android
 * application or dynamic-feature plugin. Unless the dynatrace.ignoreBuildWarning property is true,
 * it also requires being applied to the root project and fails if a Java or Android module plugin
 * is applied to that same project. The extension is created before any subproject callback can
 * fire, and InstrumentationPlugin later looks it up on the root project.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.plugins.PluginManager;
import org.gradle.internal.reflect.Instantiator;

public class DynatracePlugin implements Plugin<Project> {

    /**
     * Read with Boolean.parseBoolean, so only a case-insensitive "true" skips the placement
     * checks; a missing property yields null, which parses to false.
     */
    private static final String IGNORE_BUILD_WARNING = "dynatrace.ignoreBuildWarning";
    private final Instantiator instantiator;

    @Inject
    public DynatracePlugin(Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    /**
     * Registers the extension under the name "dynatrace" on the given project, passing the project
     * and instantiator on to the DynatraceExtension constructor.
     */
    static DynatraceExtension createExtension(Project project, Instantiator instantiator) {
        return project.getExtensions().create("dynatrace", DynatraceExtension.class, project, instantiator);
    }

    public static String agentDependency() {
        return DependencyProducer.mobileAgent();
    }

    @Override
    public void apply(final Project project) {
        Utils.verifyGradleVersion();
        LegacyAgpVersionVerifier.verifyLegacyAgpVersion();

        if (Utils.isOldPluginApplied()) {
            throw new GradleException(
                    "Your build script classpath also contains an older version of the Dynatrace Android Gradle plugin. "
                            + "You must remove the old version from your build script classpath.");
        }

        // The cast expects the property to be a String, as it is when set via gradle.properties or
        // -P on the command line.
        final boolean ignoreBuildWarning =
                Boolean.parseBoolean((String) project.findProperty(IGNORE_BUILD_WARNING));
        if (!ignoreBuildWarning) {
            if (project != project.getRootProject()) {
                throw new GradleException("The Dynatrace Android Gradle plugin must be applied in the top-level "
                        + "build.gradle (or build.gradle.kts) file.");
            }

            // withPlugin runs this action at once if the plugin is already applied, or later when
            // it is applied, so the build fails whichever order the plugins are applied in.
            final Action<AppliedPlugin> cancelBuildAction = p -> {
                throw new GradleException("The Dynatrace Android Gradle plugin can't be directly applied to "
                        + "a Java- or Android-related module. It must be applied in the top-level build.gradle (or "
                        + "build.gradle.kts) file (see https://developer.android.com/studio/build#build-files ).");
            };

            // Registered only on this project, never on subprojects, so modules may still apply
            // these plugins themselves.
            detectCommonModules(project.getPluginManager(), cancelBuildAction);
        }

        // initialize configuration
        createExtension(project, instantiator);

        // Apply the instrumentation plugin to all Android application and dynamic feature sub projects
        final Action<? super ObjectConfigurationAction> applyPluginAction =
                objectConfigurationAction -> objectConfigurationAction.plugin(InstrumentationPlugin.class);
        // A callback is registered for each subproject, so a module's plugins can be applied
        // before or after this code runs. Library and Java modules get no instrumentation.
        project.subprojects(subproject -> {
            final Action<AppliedPlugin> appliedPluginAction =
                    appliedPlugin -> subproject.apply(applyPluginAction);
            subproject.getPluginManager()
                    .withPlugin("com.android.application", appliedPluginAction);

            subproject.getPluginManager()
                    .withPlugin("com.android.dynamic-feature", appliedPlugin -> subproject.apply(applyPluginAction));
        });
    }

    private void detectCommonModules(
            final PluginManager pluginmanager,
            final Action<AppliedPlugin> appliedPluginAction) {

        pluginmanager.withPlugin("com.android.application", appliedPluginAction);
        pluginmanager.withPlugin("com.android.library", appliedPluginAction);
        pluginmanager.withPlugin("com.android.dynamic-feature", appliedPluginAction);
        // Also rejects the instant-app and feature module plugins.
        detectInstantAppModules(pluginmanager, appliedPluginAction);
        pluginmanager.withPlugin("java-library", appliedPluginAction);
    }

    @Deprecated
    private void detectInstantAppModules(
            final PluginManager pluginmanager,
            final Action<AppliedPlugin> appliedPluginAction) {
        pluginmanager.withPlugin("com.android.instantapp", appliedPluginAction);
        pluginmanager.withPlugin("com.android.feature", appliedPluginAction);
    }
}
