/*
 * Per-module plugin that adds Dynatrace instrumentation to each Android variant. On apply it finds
 * the shared extension, checks the AGP version, adds the mobile agent dependency in application
 * modules and registers a printVariantAffiliation task. For each variant it resolves and validates
 * a matching variant configuration and records it in that task. If the configuration is enabled,
 * it sets up manifest transformation (application modules only), runtime classpath verification
 * and ASM bytecode transformation, passing in the configuration and the Gradle properties. In
 * application modules, each variant gets a session replay or no-op dependency whenever any
 * configuration enables session replay.
 */
package com.dynatrace.tools.android;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.artifact.SingleArtifact;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.Variant;
import com.android.build.api.variant.VariantBuilder;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dependencies.DependencyVerifier;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.SessionReplayOptions;
import com.dynatrace.tools.android.dsl.UserActionOptions;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestTransformationTask;
import com.dynatrace.tools.android.transformation.AsmVariantConfigurator;
import com.dynatrace.tools.android.transformation.AsmVariantConfiguratorFactory;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;
import com.dynatrace.tools.android.util.Utils;

import java.util.Optional;

import kotlin.Unit;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.TaskProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentationPlugin implements Plugin<Project> {

    private static final Logger logger = LoggerFactory.getLogger("InstrumentationPlugin");

    /**
     * The root project is checked first because DynatracePlugin registers the extension there;
     * falling back to this project covers an extension registered on the module itself. Returns
     * null if neither has one.
     */
    static DynatraceExtension determineExtension(final Project project) {
        DynatraceExtension extension =
                project.getRootProject().getExtensions().findByType(DynatraceExtension.class);
        if (extension == null) {
            extension = project.getExtensions().findByType(DynatraceExtension.class);
        }
        return extension;
    }

    @Override
    public void apply(final Project project) {

        final DynatraceExtension dynatraceExtension = determineExtension(project);
        if (dynatraceExtension == null) {
            throw new GradleException("No Dynatrace extension found");
        }

        // getByType throws if no Android components extension exists, so an Android plugin must
        // already be applied to this module.
        final AndroidComponentsExtension<?, VariantBuilder, Variant> androidExtension =
                project.getExtensions().getByType(AndroidComponentsExtension.class);
        final AndroidPluginVersion agpVersion = androidExtension.getPluginVersion();

        AgpVersionVerifier.verifyAgpVersion(agpVersion);

        // Checked once at apply time; the result controls both the agent dependency and all
        // application-only steps in the variant callback.
        final boolean isApplicationModule =
                project.getPlugins().hasPlugin("com.android.application");

        if (isApplicationModule) {
            // The agent goes into "api", which every variant inherits, not into a per-variant
            // configuration.
            configureMobileAgentDependencies(project);
        }

        // One lazily registered task per module; each variant callback below adds its own entry to
        // it.
        final TaskProvider<PrintVariantAffiliationTask> pvTask =
                createPrintVariantAffiliationTask(project);

        final DependencyVerifier dependencyVerifier = new DependencyVerifier(project);

        // Gradle properties are read once per module and shared by all variants.
        final DynatraceGradleProperties gradleProperties =
                new DynatraceGradleProperties.PropertyFactory().fromProject(project).build();

        // And now our transformations
        androidExtension.onVariants(androidExtension.selector().all(), variant -> {
            // May throw in strict mode; it is empty when the plugin is disabled or no
            // configuration matches.
            final Optional<VariantConfiguration> configuration =
                    getVerifiedConfiguration(variant, dynatraceExtension);

            logger.debug("Setup transformation for variant '{}' using configuration {}",
                    variant.getName(), configuration);

            // A variant with no configuration is treated as disabled.
            final boolean isEnabled = configuration.map(VariantConfiguration::isEnabled).orElse(false);

            // configure is lazy, and the Optional name is stored as it is, so unmatched variants
            // map to an empty value.
            pvTask.configure(task -> task.getVariantMapping().put(variant.getName(),
                    configuration.map(VariantConfiguration::getName)));

            if (isApplicationModule) {
                if (isEnabled) {
                    // This cast is only reached in application modules.
                    setupManifestInstrumentation((ApplicationVariant) variant, project);
                }

                // Evaluated over all configurations, so the result is the same for every variant
                // in the module.
                final boolean isSessionReplayCustomer =
                        dynatraceExtension.getConfigurations()
                                .stream()
                                .anyMatch(it -> it.getSessionReplay().isEnabled());

                // As soon as any configuration enables session replay, every variant gets either the
                // session replay dependency or its noop counterpart.
                if (isSessionReplayCustomer) {
                    // Because of short-circuiting, configuration.get() is only called when
                    // isEnabled is true, which guarantees a value is present. For example, an
                    // enabled variant whose configuration turns replay off still gets the no-op
                    // dependency.
                    configureSessionReplayDependencies(
                            project,
                            variant.getName(),
                            isEnabled && configuration.get().getSessionReplay().isEnabled());
                }
            }

            if (isEnabled) {

                UserActionOptions userActionOptions = configuration.get().getUserActions();
                SessionReplayOptions sessionReplayOptions = configuration.get().getSessionReplay();
                // Compose checks only matter when a feature is both enabled and has Compose
                // support turned on.
                boolean userActionMonitoring =
                        userActionOptions.isEnabled() && userActionOptions.isComposeEnabled();
                boolean sessionReplay =
                        sessionReplayOptions.isEnabled() && sessionReplayOptions.isComposeEnabled();
                // For example, user actions enabled with Compose, replay disabled and the
                // verification property on gives true; with the property off it is false whatever
                // the options say.
                boolean isComposeEnabled =
                        gradleProperties.isComposeVersionVerificationEnabled()
                                && (userActionMonitoring || sessionReplay);
                // Targets the variant's runtime classpath, e.g. "debugRuntimeClasspath" for the
                // variant "debug".
                dependencyVerifier.configureArtifactVerification(
                        variant.getName() + "RuntimeClasspath", isComposeEnabled);
                setupBytecodeInstrumentation(variant, configuration.get(), agpVersion, gradleProperties);
            }
        });
    }

    private TaskProvider<PrintVariantAffiliationTask> createPrintVariantAffiliationTask(
            final Project project) {
        // register defers creating and configuring the task until something requires it.
        return project
                .getTasks()
                .register(
                        "printVariantAffiliation",
                        PrintVariantAffiliationTask.class,
                        task -> {
                            task.setGroup("transformation");
                            task.setDescription(
                                    "Prints which Dynatrace variant configuration is used for each variant");
                        });
    }

    private Optional<VariantConfiguration> getVerifiedConfiguration(
            final Variant variant,
            final DynatraceExtension dynatraceExtension) {
        // In strict mode, having no configuration block is considered an error.
        if (dynatraceExtension.isStrictMode() && dynatraceExtension.getConfigurations().isEmpty()) {
            throw new GradleException(
                    "No configuration for the Dynatrace Android Gradle plugin found! "
                            + "Please copy the configuration block from the instrumentation wizard to the proper location.");
        }

        if (!dynatraceExtension.isPluginEnabled()) {
            return Optional.empty();
        }

        final Optional<VariantConfiguration> result =
                VariantConfigurationUtil.determineVariantConfiguration(
                        dynatraceExtension, variant.getName());

        if (result.isPresent()) {
            final VariantConfiguration config = result.get();
            // A matching configuration is validated before use, and its name is put into the error
            // message prefix.
            VerificationUtil.verifyVariantConfiguration(
                    "Invalid configuration '" + config.getName() + "': ", config);
        } else {
            // No matching configuration was found for this variant
            if (dynatraceExtension.isStrictMode()) {
                // Outside strict mode an unmatched variant is left uninstrumented without an
                // error.
                throw new GradleException(
                        "No configuration for the Dynatrace Android Gradle plugin found that matches variant: "
                                + "'"
                                + variant.getName()
                                + "'");
            }
        }

        return result;
    }

    private void setupBytecodeInstrumentation(
            final Variant variant,
            final VariantConfiguration configuration,
            final AndroidPluginVersion agpVersion,
            final DynatraceGradleProperties gradleProperties) {
        // The factory picks the configurator implementation from the AGP version.
        final AsmVariantConfigurator variantConfigurator =
                new AsmVariantConfiguratorFactory().createAsmVariantConfigurator(agpVersion);
        // InstrumentationScope.ALL transforms the module's own classes and its dependencies.
        variantConfigurator.transformClassesWith(
                variant,
                DynatraceClassVisitorFactory.class,
                InstrumentationScope.ALL,
                params -> {
                    params.getVariantConfiguration().set(configuration);
                    // Each parameter is frozen with disallowChanges right after it is set, so
                    // nothing later can change what the class visitors receive.
                    params.getVariantConfiguration().disallowChanges();
                    params.getInstrumentationFlavor().set(gradleProperties.getInstrumentationFlavor());
                    params.getInstrumentationFlavor().disallowChanges();
                    params.getEventThrottlingLimit().set(gradleProperties.eventThrottlingLimit());
                    params.getEventThrottlingLimit().disallowChanges();
                    params.getEnableOfflineRecovery().set(gradleProperties.isOfflineRecoveryEnabled());
                    params.getEnableOfflineRecovery().disallowChanges();
                    params.getIsNewSecondaryServiceEnabled().set(gradleProperties.isNewSecondaryServiceEnabled());
                    params.getIsNewSecondaryServiceEnabled().disallowChanges();
                    params.getReplaySyncImageKbThreshold().set(gradleProperties.getSyncImageKbThreshold());
                    params.getReplaySyncImageKbThreshold().disallowChanges();
                    // The lambda implements a Kotlin function type, so it must return Unit.
                    return Unit.INSTANCE;
                });

        // we really only want the hierarchy of the instrumented classes
        variantConfigurator.setAsmFramesComputationMode(
                variant, FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES);
    }

    private void setupManifestInstrumentation(
            final ApplicationVariant variant,
            final Project project) {
        // One task per enabled application variant; putting the variant name in the task name
        // keeps the names distinct.
        final TaskProvider<ManifestTransformationTask> manifestTransformTask =
                project
                        .getTasks()
                        .register(
                                "instrument" + Utils.capitalize(variant.getName()) + "ManifestWithDynatrace",
                                ManifestTransformationTask.class);

        // The task reads the current merged manifest through getInputManifest and writes
        // getInstrumentedManifest, which then replaces the MERGED_MANIFEST artifact for later
        // consumers.
        variant
                .getArtifacts()
                .use(manifestTransformTask)
                .wiredWithFiles(
                        ManifestTransformationTask::getInputManifest,
                        ManifestTransformationTask::getInstrumentedManifest)
                .toTransform(SingleArtifact.MERGED_MANIFEST.INSTANCE);
    }

    private void configureMobileAgentDependencies(final Project project) {
        // getByName throws if the module has no "api" configuration; withDependencies adds the
        // dependency only when the configuration's dependencies are resolved.
        final Configuration config = project.getConfigurations().getByName("api");
        config.withDependencies(
                dependencies ->
                        dependencies.add(project.getDependencies().create(DependencyProducer.mobileAgent())));
    }

    private void configureSessionReplayDependencies(
            final Project project,
            final String variantName,
            final boolean addAgentDependency) {
        // Uses the variant-specific configuration, e.g. "debugApi" for "debug", so each variant
        // gets either the real session replay artifact or the no-op one.
        final Configuration config = project.getConfigurations().getByName(variantName + "Api");
        if (addAgentDependency) {
            config.withDependencies(
                    dependencies ->
                            dependencies.add(
                                    project.getDependencies().create(DependencyProducer.sessionReplay())));
        } else {
            config.withDependencies(
                    dependencies ->
                            dependencies.add(
                                    project.getDependencies().create(DependencyProducer.sessionReplayNoop())));
        }
    }
}
