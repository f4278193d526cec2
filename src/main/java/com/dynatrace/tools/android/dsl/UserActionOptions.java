/*
 * Holds user action settings: four booleans, two int limits and a nested sensors block. Scalar
 * fields change through setters named after them, while the sensors block is edited in place by
 * handing it to a Gradle Action. The public constructor builds the sensors block through the given
 * Instantiator. The copy constructor builds a new UserActionSensors from the source's, so a copy
 * never holds the same sensors object as its source.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class UserActionOptions implements Serializable, com.dynatrace.tools.android.api.UserActionOptions {

    private boolean enabled;
    private boolean composeEnabled;
    private int timeout;
    private int maxDuration;
    private boolean emptyActions;
    private boolean namePrivacy;
    private UserActionSensors sensors;

    /**
     * Defaults in parameter order are enabled true, composeEnabled true, timeout 500, maxDuration
     * 60000, emptyActions true and namePrivacy false. The Instantiator must be non-null because
     * the sensors block is created through it here.
     */
    public UserActionOptions(Instantiator instantiator) {
        this(
                true,
                true,
                500,
                60000,
                true,
                false,
                instantiator.newInstance(UserActionSensors.class)
        );
    }

    UserActionOptions(UserActionOptions userActionOptions) {
        this(
                userActionOptions.enabled,
                userActionOptions.composeEnabled,
                userActionOptions.timeout,
                userActionOptions.maxDuration,
                userActionOptions.emptyActions,
                userActionOptions.namePrivacy,
                new UserActionSensors(userActionOptions.sensors)
        );
    }

    /**
     * Keeps sensors by reference. A null sensors value makes the sensors method pass null to its
     * action.
     */
    UserActionOptions(boolean enabled,
                      boolean composeEnabled,
                      int timeout,
                      int maxDuration,
                      boolean emptyActions,
                      boolean namePrivacy,
                      UserActionSensors sensors
    ) {
        this.enabled = enabled;
        this.composeEnabled = composeEnabled;
        this.timeout = timeout;
        this.maxDuration = maxDuration;
        this.emptyActions = emptyActions;
        this.namePrivacy = namePrivacy;
        this.sensors = sensors;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void composeEnabled(boolean composeEnabled) {
        this.composeEnabled = composeEnabled;
    }

    /**
     * There is no range check, so zero, negative or any other int is stored as given. Neither
     * setter checks timeout against maxDuration.
     */
    public void timeout(int timeout) {
        this.timeout = timeout;
    }

    public void maxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void emptyActions(boolean emptyActions) {
        this.emptyActions = emptyActions;
    }

    public void namePrivacy(boolean namePrivacy) {
        this.namePrivacy = namePrivacy;
    }

    /**
     * Runs the action on the held sensors object, so its edits persist. Calling this twice applies
     * both actions to the same object, one after the other.
     */
    public void sensors(Action<? super UserActionSensors> action) {
        action.execute(sensors);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isComposeEnabled() {
        return composeEnabled;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public int getMaxDuration() {
        return maxDuration;
    }

    @Override
    public boolean isEmptyActions() {
        return emptyActions;
    }

    @Override
    public boolean isNamePrivacy() {
        return namePrivacy;
    }

    @Override
    public UserActionSensors getSensors() {
        return sensors;
    }

    @Override
    public int hashCode() {
        // Hashes five of the seven fields that equals compares, so equal objects still get equal
        // hashes. For example, two instances that differ only in composeEnabled or emptyActions
        // share a hash but are not equal.
        return Objects.hash(enabled, timeout, maxDuration, namePrivacy, sensors);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserActionOptions)) {
            return false;
        }
        UserActionOptions other = (UserActionOptions) obj;
        return enabled == other.enabled &&
                composeEnabled == other.composeEnabled &&
                timeout == other.timeout &&
                maxDuration == other.maxDuration &&
                emptyActions == other.emptyActions &&
                namePrivacy == other.namePrivacy &&
                Objects.equals(sensors, other.sensors);
    }

    @Override
    public String toString() {
        return "UserActionOptions{" +
                "enabled=" + enabled +
                ", composeEnabled=" + composeEnabled +
                ", timeout=" + timeout +
                ", maxDuration=" + maxDuration +
                ", emptyActions=" + emptyActions +
                ", namePrivacy=" + namePrivacy +
                ", sensors=" + sensors +
                '}';
    }
}
