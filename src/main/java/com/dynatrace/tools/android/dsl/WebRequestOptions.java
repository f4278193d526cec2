package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

/**
 * Holds the webRequests DSL settings, with a nested sensors block that is configured through an
 * Action. Web request monitoring is on by default.
 */
public class WebRequestOptions implements Serializable, com.dynatrace.tools.android.api.WebRequestOptions {

    private boolean enabled;
    private WebRequestSensors sensors;

    /**
     * The sensors block is created through the Gradle Instantiator, like the other DSL objects.
     */
    public WebRequestOptions(Instantiator instantiator) {
        this(
                true,
                instantiator.newInstance(WebRequestSensors.class)
        );
    }

    /**
     * This is a deep copy. sensors goes through its own copy constructor.
     */
    WebRequestOptions(WebRequestOptions options) {
        this(
                options.enabled,
                new WebRequestSensors(options.sensors)
        );
    }

    WebRequestOptions(boolean enabled, WebRequestSensors sensors) {
        this.enabled = enabled;
        this.sensors = sensors;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The action configures the existing sensors instance in place.
     */
    public void sensors(Action<? super WebRequestSensors> action) {
        action.execute(sensors);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public WebRequestSensors getSensors() {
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
        if (!(obj instanceof WebRequestOptions)) {
            return false;
        }
        WebRequestOptions other = (WebRequestOptions) obj;
        return enabled == other.enabled &&
                Objects.equals(sensors, other.sensors);
    }

    @Override
    public String toString() {
        return "WebRequestOptions{" +
                "enabled=" + enabled +
                ", sensors=" + sensors +
                '}';
    }
}
