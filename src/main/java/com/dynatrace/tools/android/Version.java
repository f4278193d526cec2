/*
 * Holds the plugin's version as fixed constants exposed through static getters. The full version
 * is the same string as the short one, and its four dotted parts equal major, minor, revision and
 * build number.
 */
package com.dynatrace.tools.android;

final public class Version {

    private static final String version = "8.337.3.1013";
    private static final String fullVersion = version;
    private static final int major = 8;
    private static final int minor = 337;
    private static final int revision = 3;
    private static final int buildNumber = 1013;

    public static String getVersion(){
        return version;
    }

    public static String getFullVersion(){
        return fullVersion;
    }

    public static int getMajor() {
        return major;
    }

    public static int getMinor() {
        return minor;
    }

    public static int getRevision() {
        return revision;
    }

    public static int getBuildNumber() {
        return buildNumber;
    }
}
