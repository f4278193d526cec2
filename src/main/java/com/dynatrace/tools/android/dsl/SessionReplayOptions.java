/*
 * Holds two mutable session replay switches, with recording off and Compose on by default, plus
 * setters named after each field, value-based equality and a copy constructor.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class SessionReplayOptions implements Serializable, com.dynatrace.tools.android.api.SessionReplayOptions {

    private boolean enabled;
    private boolean composeEnabled;

    public SessionReplayOptions() {
        this(
                false,
                true
        );
    }

    /**
     * Reads the source's fields directly, so the argument must be non-null. Both values are
     * primitives, so the copy shares nothing with its source.
     */
    SessionReplayOptions(SessionReplayOptions options) {
        this(
                options.enabled,
                options.composeEnabled
        );
    }

    SessionReplayOptions(boolean enabled, boolean composeEnabled) {
        this.enabled = enabled;
        this.composeEnabled = composeEnabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isComposeEnabled() {
        return composeEnabled;
    }

    public void composeEnabled(boolean composeEnabled) {
        this.composeEnabled = composeEnabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so a subclass instance with equal switches compares equal, and null
        // returns false.
        if (!(obj instanceof SessionReplayOptions)) {
            return false;
        }
        SessionReplayOptions sessionReplayOptions = (SessionReplayOptions) obj;
        return enabled == sessionReplayOptions.enabled &&
                composeEnabled == sessionReplayOptions.composeEnabled;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares.
        return Objects.hash(
                enabled,
                composeEnabled
        );
    }

    @Override
    public String toString() {
        return "SessionReplayOptions{" +
                "enabled=" + enabled +
                ", composeEnabled=" + composeEnabled +
                '}';
    }
}
