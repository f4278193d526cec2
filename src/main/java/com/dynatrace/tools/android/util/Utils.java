package com.dynatrace.tools.android.util;

import com.dynatrace.tools.android.DynatracePlugin;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.gradle.api.GradleException;
import org.gradle.util.GradleVersion;

/**
 * Helpers of the Gradle plugins: environment checks and task name building.
 */
public final class Utils {

    /**
     * The oldest supported Android Gradle plugin (7.0) needs at least Gradle 7.0.
     */
    private static final GradleVersion MIN_GRADLE_VERSION = GradleVersion.version("7.0");

    private static final String PLUGIN_CLASS_FILE =
            DynatracePlugin.class.getName().replace('.', '/') + ".class";

    private Utils() {
    }

    public static void verifyGradleVersion() {
        if (GradleVersion.current().compareTo(MIN_GRADLE_VERSION) < 0) {
            throw new GradleException("The Dynatrace Android Gradle plugin requires "
                    + MIN_GRADLE_VERSION + " or newer, but the build uses " + GradleVersion.current());
        }
    }

    /**
     * Each version of the plugin ships the plugin class in the same package. When the build script
     * classpath holds another version too, the plugin's class loader sees the class file twice.
     */
    public static boolean isOldPluginApplied() {
        try {
            List<URL> copies = Collections.list(
                    DynatracePlugin.class.getClassLoader().getResources(PLUGIN_CLASS_FILE));
            return copies.size() > 1;
        } catch (IOException e) {
            return false;
        }
    }

    public static String capitalize(String value) {
        if (value.isEmpty()) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }
}
