/*
 * Two mutable lifecycle flags, written through the setters without a set prefix and read through
 * the api getters. hasActiveSensors combines them, and copying, equality and hashing all work on
 * both fields.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds the lifecycle sensors DSL flags. Both sensors are on by default.
 */
public class LifecycleSensors implements Serializable, com.dynatrace.tools.android.api.LifecycleSensors {

    private boolean application;
    private boolean activity;

    public LifecycleSensors() {
        this(
                true,
                true
        );
    }

    /**
     * Copy constructor. Both fields are primitives, so the copy is independent of the source.
     */
    LifecycleSensors(LifecycleSensors sensors) {
        this(
                sensors.application,
                sensors.activity
        );
    }

    /**
     * Parameter order is application, then activity; the default constructor passes both as true
     * by position.
     */
    LifecycleSensors(boolean application, boolean activity) {
        this.application = application;
        this.activity = activity;
    }

    public void application(boolean application) {
        this.application = application;
    }

    public void activity(boolean activity) {
        this.activity = activity;
    }

    @Override
    public boolean isApplication() {
        return application;
    }

    @Override
    public boolean isActivity() {
        return activity;
    }

    /**
     * False only when both flags are off. For example, application false with activity true still
     * counts as active, which is what an enabled LifecycleOptions block needs.
     */
    @Override
    public boolean hasActiveSensors() {
        return application || activity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(application, activity);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof accepts subclasses, so a subclass instance with the same two flags equals a
        // plain copy made by the copy constructor.
        if (!(obj instanceof LifecycleSensors)) {
            return false;
        }
        LifecycleSensors other = (LifecycleSensors) obj;
        return application == other.application &&
                activity == other.activity;
    }

    @Override
    public String toString() {
        return "LifecycleSensors{" +
                "application=" + application +
                ", activity=" + activity +
                '}';
    }
}
