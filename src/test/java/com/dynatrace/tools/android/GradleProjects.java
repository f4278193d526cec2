package com.dynatrace.tools.android;

import com.android.build.api.dsl.CommonExtension;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.io.File;
import java.util.function.Consumer;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Real Gradle projects for the plugin tests: a root with Android subprojects, whose evaluation is
 * driven by hand (AGP then creates the variants and runs the onVariants callbacks).
 */
final class GradleProjects {

    private GradleProjects() {}

    static Project root(File dir) {
        return ProjectBuilder.builder().withProjectDir(dir).withName("root").build();
    }

    static Project module(Project root, String name) {
        return ProjectBuilder.builder().withParent(root).withName(name)
                .withProjectDir(new File(root.getProjectDir(), name)).build();
    }

    @SuppressWarnings("rawtypes")
    static Project android(Project project, String plugin) {
        project.getPluginManager().apply(plugin);
        CommonExtension android = (CommonExtension) project.getExtensions().getByName("android");
        android.setNamespace("com.example." + project.getName());
        android.setCompileSdk(34);
        return project;
    }

    /**
     * A root with the root plugin, set up by rootSetup, and an app module below it, in the order of
     * a real build: projects, root script, module script.
     */
    static Project app(File dir, Consumer<Project> rootSetup) {
        Project root = root(dir);
        Project app = module(root, "app");
        root.getPluginManager().apply("com.dynatrace.instrumentation");
        rootSetup.accept(root);
        return android(app, "com.android.application");
    }

    /** Adds a configuration serving the variants that match filter, without auto-start. */
    static void configuration(Project root, String name, String filter, Action<VariantConfiguration> setup) {
        root.getExtensions().getByType(DynatraceExtension.class).getConfigurations().create(name, c -> {
            c.variantFilter(filter);
            c.autoStart(start -> start.enabled(false));
            setup.execute(c);
        });
    }

    static void evaluate(Project project) {
        ProjectInternal internal = (ProjectInternal) project;
        ProjectStateInternal state = internal.getState();
        state.toBeforeEvaluate();
        state.toEvaluate();
        state.toAfterEvaluate();
        internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, state);
        state.configured();
    }

    /** The messages of an exception and all its causes. */
    static String messages(Throwable t) {
        StringBuilder text = new StringBuilder();
        for (; t != null; t = t.getCause()) {
            text.append(t.getMessage()).append('\n');
        }
        return text.toString();
    }
}
