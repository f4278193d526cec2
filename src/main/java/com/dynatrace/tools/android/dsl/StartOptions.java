/*
 * Holds the auto-start switch, an application id and a beacon URL, with defaults read from
 * StartOptionsDefaults and value-based equals, hashCode and toString.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.StartOptionsDefaults;

import java.io.Serializable;
import java.util.Objects;

public class StartOptions implements Serializable, com.dynatrace.tools.android.api.StartOptions {
    private boolean enabled;
    private String applicationId;
    private String beaconUrl;

    /**
     * Starts enabled, with the id and URL read from StartOptionsDefaults when the instance is
     * constructed.
     */
    public StartOptions() {
        this(
                true,
                StartOptionsDefaults.APPLICATION_ID,
                StartOptionsDefaults.BEACON_URL
        );
    }

    /**
     * The source must be non-null. The copy shares the String references, which is harmless
     * because Strings are immutable.
     */
    StartOptions(StartOptions options) {
        this(
                options.enabled,
                options.applicationId,
                options.beaconUrl
        );
    }

    StartOptions(boolean enabled, String applicationId, String beaconUrl) {
        this.enabled = enabled;
        this.applicationId = applicationId;
        this.beaconUrl = beaconUrl;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * There is no validation, so null or empty strings are stored as given. Two null values
     * compare equal through Objects.equals in equals.
     */
    public void applicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void beaconUrl(String beaconUrl) {
        this.beaconUrl = beaconUrl;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getBeaconUrl() {
        return beaconUrl;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, applicationId, beaconUrl);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StartOptions)) {
            return false;
        }
        StartOptions other = (StartOptions) obj;
        return enabled == other.enabled &&
                Objects.equals(applicationId, other.applicationId) &&
                Objects.equals(beaconUrl, other.beaconUrl);
    }

    @Override
    public String toString() {
        // Both strings are wrapped in single quotes, so a null id prints as applicationId='null'
        // and an empty one as applicationId=''.
        return "StartOptions{" +
                "enabled=" + enabled +
                ", applicationId='" + applicationId + '\'' +
                ", beaconUrl='" + beaconUrl + '\'' +
                '}';
    }
}
