/*
 * Holds two mutable boolean switches for agent startup behavior, set through methods named after
 * each field, read through the api interface getters, and compared and hashed by value.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class AgentBehaviorOptions implements Serializable, com.dynatrace.tools.android.api.AgentBehaviorOptions {

    private boolean startupLoadBalancing;
    private boolean startupWithGrailEnabled;

    /**
     * VariantConfiguration creates instances through instantiator.newInstance with no extra
     * arguments, which reaches this constructor; both switches start false.
     */
    public AgentBehaviorOptions() {
        this(
                false,
                false
        );
    }

    /**
     * Copy constructor that reads the source's private fields directly, so the argument must be
     * non-null. Both fields are primitives, so the copy and its source share no state afterwards.
     */
    AgentBehaviorOptions(AgentBehaviorOptions agentBehaviorOptions) {
        this(
                agentBehaviorOptions.startupLoadBalancing,
                agentBehaviorOptions.startupWithGrailEnabled
        );
    }

    AgentBehaviorOptions(boolean startupLoadBalancing, boolean startupWithGrailEnabled) {
        this.startupLoadBalancing = startupLoadBalancing;
        this.startupWithGrailEnabled = startupWithGrailEnabled;
    }

    public void startupLoadBalancing(boolean startupLoadBalancing) { this.startupLoadBalancing = startupLoadBalancing; }

    public void startupWithGrailEnabled(boolean startupWithGrailEnabled) { this.startupWithGrailEnabled = startupWithGrailEnabled; }

    @Override
    public boolean isStartupLoadBalancing() {
        return startupLoadBalancing;
    }

    @Override
    public boolean isStartupWithGrailEnabled() {
        return startupWithGrailEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startupLoadBalancing, startupWithGrailEnabled);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so a subclass instance with the same two
        // values compares equal to a plain one. A null argument returns false here.
        if (!(obj instanceof AgentBehaviorOptions)) {
            return false;
        }
        AgentBehaviorOptions other = (AgentBehaviorOptions) obj;
        return startupLoadBalancing == other.startupLoadBalancing &&
                startupWithGrailEnabled == other.startupWithGrailEnabled;
    }

    @Override
    public String toString() {
        return "AgentBehaviorOptions{" +
                "startupLoadBalancing=" + startupLoadBalancing +
                ", startupWithGrailEnabled=" + startupWithGrailEnabled +
                "}";
    }
}
