/*
 * Checks where the two plugin IDs may be applied, using real Gradle projects built by
 * GradleProjects. The first test applies the root plugin and then gives the modules their Android
 * plugins. It then asserts that application and dynamic-feature modules end up with
 * InstrumentationPlugin while a library module does not. The second test checks each refused
 * placement by a fragment of its message, searched in the exception and all of its causes.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.GradleProjects.android;
import static com.dynatrace.tools.android.GradleProjects.messages;
import static com.dynatrace.tools.android.GradleProjects.module;
import static com.dynatrace.tools.android.GradleProjects.root;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class DynatracePluginTest {

    @Test
    void rootPluginInstrumentsApplicationAndDynamicFeatureModules(@TempDir File dir) {
        Project root = root(dir);
        Project app = module(root, "app");
        Project feature = module(root, "feature");
        Project library = module(root, "library");
        // The root plugin is applied before any module has an Android plugin, yet the assertions
        // below expect the modules to gain InstrumentationPlugin once their Android plugin
        // arrives.
        root.getPluginManager().apply("com.dynatrace.instrumentation");
        android(app, "com.android.application");
        android(feature, "com.android.dynamic-feature");
        android(library, "com.android.library");

        assertTrue(app.getPlugins().hasPlugin(InstrumentationPlugin.class));
        assertTrue(feature.getPlugins().hasPlugin(InstrumentationPlugin.class));
        // A library module is left without InstrumentationPlugin, and applying its Android plugin
        // raises no error.
        assertFalse(library.getPlugins().hasPlugin(InstrumentationPlugin.class));
    }

    @Test
    void pluginsRefuseWrongModules(@TempDir File dir) {
        Project root = root(dir);
        Project app = android(module(root, "app"), "com.android.application");
        Project library = android(module(root, "library"), "com.android.library");

        // app is a subproject, so the root plugin ID is refused there.
        assertRefused("must be applied in the top-level",
                () -> app.getPluginManager().apply("com.dynatrace.instrumentation"));
        assertRefused("can only be applied to Android application or dynamic-feature modules",
                () -> library.getPluginManager().apply("com.dynatrace.instrumentation.module"));

        // From here on the root carries its plugin, so the module plugin on app clashes with it,
        // and the root itself refuses java-library.
        root.getPluginManager().apply("com.dynatrace.instrumentation");
        assertRefused("not possible to use both Dynatrace plugins",
                () -> app.getPluginManager().apply("com.dynatrace.instrumentation.module"));
        assertRefused("can't be directly applied to a Java- or Android-related module",
                () -> root.getPluginManager().apply("java-library"));
    }

    /**
     * Any Exception type passes. Searching the messages of the whole cause chain keeps the check
     * valid whether the refusal is thrown directly or wrapped, and all the messages are shown if
     * the check fails.
     */
    static void assertRefused(String message, Executable executable) {
        String messages = messages(assertThrows(Exception.class, executable));
        assertTrue(messages.contains(message), messages);
    }
}
