package com.dynatrace.tools.android;

/**
 * Dependency notations ("group:artifact:version") of the agent artifacts that the plugin adds to
 * an application module. They always carry the plugin's own version.
 */
public final class DependencyProducer {

    public static final String AGENT_GROUP = "com.dynatrace.agent";
    public static final String MOBILE_AGENT = "agent-android";
    public static final String SESSION_REPLAY = "session-replay";
    public static final String SESSION_REPLAY_NOOP = "session-replay-noop";

    private DependencyProducer() {
    }

    public static String mobileAgent() {
        return notation(MOBILE_AGENT);
    }

    public static String sessionReplay() {
        return notation(SESSION_REPLAY);
    }

    public static String sessionReplayNoop() {
        return notation(SESSION_REPLAY_NOOP);
    }

    private static String notation(String artifact) {
        return AGENT_GROUP + ":" + artifact + ":" + Version.getVersion();
    }
}
