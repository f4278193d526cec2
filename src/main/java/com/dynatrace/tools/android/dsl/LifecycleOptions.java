package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

/**
 * Holds the lifecycle DSL settings, with a nested sensors block that is configured through an
 * Action. Lifecycle monitoring is on by default.
 */
public class LifecycleOptions implements Serializable, com.dynatrace.tools.android.api.LifecycleOptions {

    private boolean enabled;
    private LifecycleSensors sensors;

    /**
     * The sensors block is created through the Gradle Instantiator, like the other DSL objects.
     */
    public LifecycleOptions(Instantiator instantiator) {
        this(
                true,
                instantiator.newInstance(LifecycleSensors.class)
        );
    }

    /**
     * This is a deep copy. sensors goes through its own copy constructor.
     */
    LifecycleOptions(LifecycleOptions options) {
        this(
                options.enabled,
                new LifecycleSensors(options.sensors)
        );
    }

    LifecycleOptions(boolean enabled, LifecycleSensors sensors) {
        this.enabled = enabled;
        this.sensors = sensors;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The action configures the existing sensors instance in place.
     */
    public void sensors(Action<? super LifecycleSensors> action) {
        action.execute(sensors);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public LifecycleSensors getSensors() {
        return sensors;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, sensors);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LifecycleOptions)) {
            return false;
        }
        LifecycleOptions other = (LifecycleOptions) obj;
        return enabled == other.enabled &&
                Objects.equals(sensors, other.sensors);
    }

    @Override
    public String toString() {
        return "LifecycleOptions{" +
                "enabled=" + enabled +
                ", sensors=" + sensors +
                '}';
    }
}
