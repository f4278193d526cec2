/*
 * Runs the plugin against a root with an app module and checks five things: DSL configurations
 * matched to variants, validation errors at evaluation, agent dependencies, the agent version
 * check during resolution, and the manifest task. Each test builds its projects with the
 * GradleProjects helpers, then calls evaluate so the after-evaluate stage runs, then inspects
 * tasks, configurations or files. Task actions are run directly through run, which captures what
 * they print to System.out.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.DynatracePluginTest.assertRefused;
import static com.dynatrace.tools.android.GradleProjects.android;
import static com.dynatrace.tools.android.GradleProjects.app;
import static com.dynatrace.tools.android.GradleProjects.configuration;
import static com.dynatrace.tools.android.GradleProjects.evaluate;
import static com.dynatrace.tools.android.GradleProjects.module;
import static com.dynatrace.tools.android.GradleProjects.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.manifest.ManifestTransformationTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.artifacts.configurations.ConfigurationInternal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstrumentationPluginTest {

    @Test
    void buildScriptConfigurationsServeTheirVariants(@TempDir File dir) throws IOException {
        Project root = root(dir);
        Project app = module(root, "app");
        File script = new File(dir, "build.gradle");
        // The Groovy DSL is used here instead of the configuration helper, with auto-start
        // disabled in both configurations just as that helper does.
        Files.writeString(script.toPath(), "apply plugin: 'com.dynatrace.instrumentation'\n"
                + "dynatrace {\n  configurations {\n"
                + "    dev { variantFilter 'debug'; autoStart { enabled false } }\n"
                + "    prod { variantFilter 'release'; autoStart { enabled false } }\n"
                + "  }\n}\n");
        // The root script runs before app gets its Android plugin, matching the order of a real
        // build.
        root.apply(Map.of("from", script));
        android(app, "com.android.application");
        evaluate(app);

        // debug and release are the two build types an application module has by default, so each
        // is matched by exactly one filter.
        String output = run(app.getTasks().getByName("printVariantAffiliation"));
        assertTrue(output.contains("Variant 'debug' is served by configuration 'dev'"), output);
        assertTrue(output.contains("Variant 'release' is served by configuration 'prod'"), output);
    }

    @Test
    void invalidOrMissingConfigurationFailsTheBuild(@TempDir File dir) {
        // Enabling Session Replay without userOptIn is accepted by the DSL call and only fails
        // when app is evaluated, so the lambda wraps evaluate.
        Project invalid = app(new File(dir, "invalid"), root -> configuration(root, "dev", ".*",
                c -> c.sessionReplay(replay -> replay.enabled(true))));
        assertRefused("Invalid configuration 'dev': Property 'userOptIn' must be enabled when Session Replay is used",
                () -> evaluate(invalid));

        // A root plugin with no configuration at all also fails only at evaluation.
        Project missing = app(new File(dir, "missing"), root -> {});
        assertRefused("No configuration for the Dynatrace Android Gradle plugin found!", () -> evaluate(missing));
    }

    @Test
    void agentDependenciesAreAdded(@TempDir File dir) {
        Project app = app(dir, root -> {
            root.getExtensions().getByType(DynatraceExtension.class).strictMode(false);
            configuration(root, "dev", "debug", c -> {
                c.userOptIn(true);
                c.sessionReplay(replay -> replay.enabled(true));
            });
        });
        evaluate(app);

        // The mobile agent goes to the shared api configuration. Only debug, served by "dev", gets
        // the Session Replay artifact, and release, served by no configuration, gets the no-op
        // artifact.
        assertEquals(List.of(DependencyProducer.mobileAgent()), dependencies(app, "api"));
        assertEquals(List.of(DependencyProducer.sessionReplay()), dependencies(app, "debugApi"));
        assertEquals(List.of(DependencyProducer.sessionReplayNoop()), dependencies(app, "releaseApi"));
    }

    @Test
    void agentArtifactOfAnotherVersionFailsResolution(@TempDir File dir) throws IOException {
        // A local Maven repository in group/artifact/version layout that holds only a pom for
        // version 9.0.0 of the agent.
        File pom = new File(dir, "repo/com/dynatrace/agent/agent-android/9.0.0/agent-android-9.0.0.pom");
        pom.getParentFile().mkdirs();
        Files.writeString(pom.toPath(), "<project><modelVersion>4.0.0</modelVersion><groupId>com.dynatrace.agent</groupId>"
                + "<artifactId>agent-android</artifactId><version>9.0.0</version><packaging>pom</packaging></project>");
        Project app = app(new File(dir, "build"), root -> configuration(root, "dev", ".*", c -> {}));
        app.getRepositories().maven(repo -> repo.setUrl(new File(dir, "repo")));
        // The declared version differs from Version.getVersion(), which the expected message
        // names.
        app.getDependencies().add("implementation", "com.dynatrace.agent:agent-android:9.0.0");
        evaluate(app);

        // Evaluation alone does not fail; the refusal appears only when debugRuntimeClasspath is
        // resolved, so the resolution call sits inside the lambda.
        assertRefused("Version '9.0.0' of artifact 'com.dynatrace.agent:agent-android' does not match the version '"
                        + Version.getVersion() + "'",
                () -> app.getConfigurations().getByName("debugRuntimeClasspath")
                        .getIncoming().getResolutionResult().getAllComponents());
    }

    @Test
    void manifestGetsTheMissingPermissions(@TempDir File dir) throws IOException {
        Project app = app(dir, root -> configuration(root, "dev", ".*", c -> {}));
        evaluate(app);
        File input = new File(dir, "in.xml");
        File output = new File(dir, "out.xml");
        Files.writeString(input.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                + "<uses-permission android:name=\"android.permission.INTERNET\"/>"
                + "<application android:label=\"demo\"/></manifest>");

        // The debug variant's task is looked up by name, and its input and output are set by hand
        // instead of coming from AGP.
        ManifestTransformationTask task =
                (ManifestTransformationTask) app.getTasks().getByName("instrumentDebugManifestWithDynatrace");
        task.getInputManifest().set(input);
        task.getInstrumentedManifest().set(output);
        run(task);

        String manifest = Files.readString(output.toPath());
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the occurrences: a single INTERNET gives 2 pieces, hence 1. This proves the
        // existing permission is not added twice.
        assertEquals(1, manifest.split("android.permission.INTERNET", -1).length - 1, manifest);
        // The missing permission is expected to be inserted directly before the application
        // element.
        assertTrue(manifest.contains("<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\"/>"
                + "<application android:label=\"demo\"/>"), manifest);
    }

    /**
     * runDependencyActions runs the configuration's deferred dependency actions, so dependencies
     * added that way appear in getDependencies. Each one is rendered as group:name:version for
     * comparison with DependencyProducer's coordinates.
     */
    private static List<String> dependencies(Project project, String configuration) {
        ConfigurationInternal config = (ConfigurationInternal) project.getConfigurations().getByName(configuration);
        config.runDependencyActions();
        return config.getDependencies().stream()
                .map(d -> d.getGroup() + ":" + d.getName() + ":" + d.getVersion())
                .collect(Collectors.toList());
    }

    /** Runs the task's actions and returns what they printed. */
    private static String run(Task task) {
        // The actions run in this process rather than through Gradle, so System.out is swapped to
        // capture their output. The finally block restores it even if an action throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            task.getActions().forEach(action -> action.execute(task));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
