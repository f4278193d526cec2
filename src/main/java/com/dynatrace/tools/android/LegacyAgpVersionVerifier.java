package com.dynatrace.tools.android;

/**
 * Verifies at runtime that the Android Gradle Plugin on the classpath provides the new variant API,
 * and fails with a descriptive error otherwise.
 */
public class LegacyAgpVersionVerifier {
    private LegacyAgpVersionVerifier() {}

    /**
     * Returns normally only when AndroidComponentsExtension can be loaded. Every other path ends
     * in a RuntimeException.
     */
    public static void verifyLegacyAgpVersion() {
        try {
            // Check whether we are using a new version of AGP,
            // where the class AndroidComponentsExtension exists.
            Class.forName("com.android.build.api.variant.AndroidComponentsExtension");
            // Presence of the class is the only check made here. The AGP version is read only when
            // the class is missing.
            return;
        } catch (ClassNotFoundException ignored) {
        }

        // Determine which version of AGP is currently being used by reflectively extracting the value of Version.ANDROID_GRADLE_PLUGIN_VERSION.
        Class<?> klass;
        try {
            // The newer package is tried first. If neither class exists, the project is treated as
            // not being an Android project.
            klass = Class.forName("com.android.Version");
        } catch (ClassNotFoundException ignored) {
            try {
                // Older AGP versions keep the version class in a different package.
                klass = Class.forName("com.android.builder.model.Version");
            } catch (ClassNotFoundException ignored2) {
                // This means that an incompatible Android Gradle Plugin was detected
                throw new RuntimeException("The Dynatrace Android Gradle Plugin can only be applied to Android projects");
            }
        }

        String version;
        try {
            //noinspection JavaReflectionMemberAccess
            version = (String) klass.getDeclaredField("ANDROID_GRADLE_PLUGIN_VERSION").get(null);
        } catch (Exception err) {
            throw new RuntimeException("Unknown Android Gradle Plugin version detected");
        }

        // Reached only when an AGP version was found but the new variant API is absent, so this
        // always throws.
        throw new RuntimeException(
                "Android Gradle Plugin version \""
                        + version
                        + "\" is not supported. "
                        + "Make sure to use the latest version of the Dynatrace Android Gradle Plugin."
        );
    }
}
