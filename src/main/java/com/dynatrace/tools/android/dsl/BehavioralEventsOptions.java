package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds the behavioralEvents DSL settings. Rage tap detection is on unless switched off.
 */
public class BehavioralEventsOptions implements Serializable, com.dynatrace.tools.android.api.BehavioralEventsOptions {

    private boolean detectRageTaps;

    public BehavioralEventsOptions() {
        this(true);
    }

    /**
     * Copy constructor. The only field is a primitive, so the copy is independent of the source.
     */
    BehavioralEventsOptions(BehavioralEventsOptions options) {
        this(options.detectRageTaps);
    }

    BehavioralEventsOptions(boolean detectRageTaps) {
        this.detectRageTaps = detectRageTaps;
    }

    public void detectRageTaps(boolean detectRageTaps) {
        this.detectRageTaps = detectRageTaps;
    }

    @Override
    public boolean isDetectRageTaps() {
        return detectRageTaps;
    }

    @Override
    public int hashCode() {
        return Objects.hash(detectRageTaps);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BehavioralEventsOptions)) {
            return false;
        }
        BehavioralEventsOptions other = (BehavioralEventsOptions) obj;
        return detectRageTaps == other.detectRageTaps;
    }

    @Override
    public String toString() {
        return "BehavioralEventsOptions{" +
                "detectRageTaps=" + detectRageTaps +
                '}';
    }
}
