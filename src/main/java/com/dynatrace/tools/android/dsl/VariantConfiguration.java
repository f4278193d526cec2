/*
 * Collects every instrumentation setting for one named build variant: six boolean switches, a
 * variant filter string and ten nested option blocks. The public constructor creates each block
 * through a Gradle Instantiator and passes that Instantiator on to the blocks whose constructors
 * take one. Build scripts change switches through setters named after each field, and change a
 * block by handing it to an Action that edits the held block in place. The copy constructor
 * rebuilds every block through its class's copy constructor, so the copy holds new block objects
 * rather than the source's. Equality, hashing and toString all cover the eighteen fields, the name
 * included.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.Configuration;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class VariantConfiguration implements Serializable, Configuration {
    /**
     * Assigned only by the constructors, with no setter. It takes part in equals and hashCode, so
     * two variants with identical settings but different names are unequal.
     */
    private String name;
    private boolean enabled;
    /**
     * Null under the public constructor and stored as given by the setter, with no parsing in this
     * class.
     */
    private String variantFilter;
    private StartOptions autoStart;
    private UserActionOptions userActions;
    private WebRequestOptions webRequests;
    private HybridOptions hybridWebView;
    private boolean crashReporting;
    private boolean nativeCrashReporting;
    private boolean anrReporting;
    private LifecycleOptions lifecycle;
    /**
     * locationMonitoring and userOptIn are the only two of the six boolean switches that start
     * false.
     */
    private boolean locationMonitoring;
    private boolean userOptIn;
    private ExcludeOptions exclude;
    private AgentBehaviorOptions agentBehavior;
    private BehavioralEventsOptions behavioralEvents;
    private DebugOptions debug;
    private SessionReplayOptions sessionReplay;

    /**
     * Defaults are enabled true, variantFilter null, crash, native crash and ANR reporting true,
     * and location monitoring and user opt-in false. UserActionOptions, WebRequestOptions,
     * LifecycleOptions and ExcludeOptions get the Instantiator as a constructor argument, and the
     * other blocks are built with none. The argument order must match the constructor below
     * exactly, because many neighbouring parameters are booleans and a swap would still compile.
     */
    public VariantConfiguration(String name, Instantiator instantiator) {
        this(
                name,
                true,
                null,
                instantiator.newInstance(StartOptions.class),
                instantiator.newInstance(UserActionOptions.class, instantiator),
                instantiator.newInstance(WebRequestOptions.class, instantiator),
                instantiator.newInstance(HybridOptions.class),
                true,
                true,
                true,
                instantiator.newInstance(LifecycleOptions.class, instantiator),
                false,
                false,
                instantiator.newInstance(ExcludeOptions.class, instantiator),
                instantiator.newInstance(AgentBehaviorOptions.class),
                instantiator.newInstance(BehavioralEventsOptions.class),
                instantiator.newInstance(DebugOptions.class),
                instantiator.newInstance(SessionReplayOptions.class)
        );
    }

    /**
     * The source must be non-null, and so must its StartOptions, UserActionOptions, HybridOptions,
     * AgentBehaviorOptions and SessionReplayOptions blocks, because their copy constructors read
     * the argument's fields directly. name and variantFilter stay shared String references, which
     * is harmless because Strings are immutable.
     */
    VariantConfiguration(VariantConfiguration variant) {
        this(
                variant.name,
                variant.enabled,
                variant.variantFilter,
                new StartOptions(variant.autoStart),
                new UserActionOptions(variant.userActions),
                new WebRequestOptions(variant.webRequests),
                new HybridOptions(variant.hybridWebView),
                variant.crashReporting,
                variant.nativeCrashReporting,
                variant.anrReporting,
                new LifecycleOptions(variant.lifecycle),
                variant.locationMonitoring,
                variant.userOptIn,
                new ExcludeOptions(variant.exclude),
                new AgentBehaviorOptions(variant.agentBehavior),
                new BehavioralEventsOptions(variant.behavioralEvents),
                new DebugOptions(variant.debug),
                new SessionReplayOptions(variant.sessionReplay)
        );
    }

    /**
     * All blocks are kept by reference, not copied. Null blocks are accepted, and the matching Action method would then hand null to
     * its action.
     */
    VariantConfiguration(String name,
                         boolean enabled,
                         String variantFilter,
                         StartOptions autoStart,
                         UserActionOptions userActions,
                         WebRequestOptions webRequests,
                         HybridOptions hybridWebView, boolean crashReporting,
                         boolean nativeCrashReporting,
                         boolean anrReporting,
                         LifecycleOptions lifecycle,
                         boolean locationMonitoring,
                         boolean userOptIn,
                         ExcludeOptions exclude,
                         AgentBehaviorOptions agentBehavior,
                         BehavioralEventsOptions behavioralEvents,
                         DebugOptions debug,
                         SessionReplayOptions sessionReplay

    ) {
        // No argument is checked, so a null name is stored and later compared through
        // Objects.equals.
        this.name = name;
        this.enabled = enabled;
        this.variantFilter = variantFilter;
        this.autoStart = autoStart;
        this.userActions = userActions;
        this.webRequests = webRequests;
        this.hybridWebView = hybridWebView;
        this.crashReporting = crashReporting;
        this.nativeCrashReporting = nativeCrashReporting;
        this.anrReporting = anrReporting;
        this.lifecycle = lifecycle;
        this.locationMonitoring = locationMonitoring;
        this.userOptIn = userOptIn;
        this.exclude = exclude;
        this.agentBehavior = agentBehavior;
        this.behavioralEvents = behavioralEvents;
        this.debug = debug;
        this.sessionReplay = sessionReplay;
    }

    public String getName() {
        return name;
    }

    /**
     * Like the other scalar setters, this stores the value with no check and may be called any
     * number of times. The last call before the configuration is read wins.
     */
    public void enabled(boolean value) {
        this.enabled = value;
    }

    public void variantFilter(String value) {
        this.variantFilter = value;
    }

    /**
     * Hands the live block to the action rather than a copy, so its edits persist on this
     * configuration. The other Action methods below work the same way.
     */
    public void autoStart(Action<? super StartOptions> action) {
        action.execute(this.autoStart);
    }

    public void userActions(Action<? super UserActionOptions> action) {
        action.execute(this.userActions);
    }

    public void webRequests(Action<? super WebRequestOptions> action) {
        action.execute(this.webRequests);
    }

    /**
     * Repeated actions stack on the same block. Two actions that each call domains("a.com") leave
     * the domain list as [a.com, a.com].
     */
    public void hybridWebView(Action<? super HybridOptions> action) {
        action.execute(this.hybridWebView);
    }

    public void crashReporting(boolean value) {
        this.crashReporting = value;
    }

    public void nativeCrashReporting(boolean value) {
        this.nativeCrashReporting = value;
    }

    public void anrReporting(boolean value) {
        this.anrReporting = value;
    }

    public void lifecycle(Action<? super LifecycleOptions> action) {
        action.execute(this.lifecycle);
    }

    public void locationMonitoring(boolean value) {
        this.locationMonitoring = value;
    }

    public void userOptIn(boolean value) {
        this.userOptIn = value;
    }

    public void exclude(Action<? super ExcludeOptions> action) {
        action.execute(this.exclude);
    }

    public void agentBehavior(Action<? super AgentBehaviorOptions> action) {
        action.execute(this.agentBehavior);
    }
    
    public void behavioralEvents(Action<? super BehavioralEventsOptions> action) {
        action.execute(this.behavioralEvents);
    }

    public void debug(Action<? super DebugOptions> action) {
        action.execute(this.debug);
    }
    
    public void sessionReplay(Action<? super SessionReplayOptions> action) {
        action.execute(this.sessionReplay);
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns null unless variantFilter was set, because the public constructor starts it at null.
     */
    public String getVariantFilter() {
        return variantFilter;
    }

    /**
     * The block getters return the held objects, not copies. A caller can therefore change this
     * configuration through them just as through the Action methods.
     */
    @Override
    public StartOptions getAutoStart() {
        return autoStart;
    }

    @Override
    public UserActionOptions getUserActions() {
        return userActions;
    }

    @Override
    public WebRequestOptions getWebRequests() {
        return webRequests;
    }

    @Override
    public HybridOptions getHybridWebView() {
        return hybridWebView;
    }

    @Override
    public boolean isCrashReporting() {
        return crashReporting;
    }

    @Override
    public boolean isNativeCrashReporting() {
        return nativeCrashReporting;
    }

    @Override
    public boolean isAnrReporting() {
        return anrReporting;
    }

    @Override
    public LifecycleOptions getLifecycle() {
        return lifecycle;
    }

    @Override
    public boolean isLocationMonitoring() {
        return locationMonitoring;
    }

    @Override
    public boolean isUserOptIn() {
        return userOptIn;
    }

    @Override
    public ExcludeOptions getExclude() {
        return exclude;
    }

    @Override
    public AgentBehaviorOptions getAgentBehavior() {
        return agentBehavior;
    }

    @Override
    public BehavioralEventsOptions getBehavioralEvents() {
        return behavioralEvents;
    }

    @Override
    public DebugOptions getDebug() {
        return debug;
    }
    
    @Override
    public SessionReplayOptions getSessionReplay() {
        return sessionReplay;
    }

    @Override
    public int hashCode() {
        // The hash depends on every mutable field and on each block's own hashCode. A
        // configuration changed after being stored as a hash key or set member is no longer found
        // under its old hash.
        return Objects.hash(name,
                enabled,
                variantFilter,
                autoStart,
                userActions,
                webRequests,
                hybridWebView,
                crashReporting,
                nativeCrashReporting,
                anrReporting,
                lifecycle,
                locationMonitoring,
                userOptIn,
                exclude,
                agentBehavior,
                behavioralEvents,
                debug,
                sessionReplay);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so a subclass instance with the same
        // values compares equal to a plain one.
        if (!(obj instanceof VariantConfiguration)) {
            return false;
        }
        VariantConfiguration other = (VariantConfiguration) obj;
        // Compares all eighteen fields, with the name first. Blocks compare through their own
        // equals via Objects.equals, which also treats two null blocks as equal.
        return Objects.equals(name, other.name) &&
                enabled == other.enabled &&
                Objects.equals(variantFilter, other.variantFilter) &&
                Objects.equals(autoStart, other.autoStart) &&
                Objects.equals(userActions, other.userActions) &&
                Objects.equals(webRequests, other.webRequests) &&
                Objects.equals(hybridWebView, other.hybridWebView) &&
                crashReporting == other.crashReporting &&
                nativeCrashReporting == other.nativeCrashReporting &&
                anrReporting == other.anrReporting &&
                Objects.equals(lifecycle, other.lifecycle) &&
                locationMonitoring == other.locationMonitoring &&
                userOptIn == other.userOptIn &&
                Objects.equals(exclude, other.exclude) &&
                Objects.equals(agentBehavior, other.agentBehavior) &&
                Objects.equals(behavioralEvents, other.behavioralEvents) &&
                Objects.equals(debug, other.debug) &&
                Objects.equals(sessionReplay, other.sessionReplay);
    }

    @Override
    public String toString() {
        // name and variantFilter are wrapped in single quotes, so the default null filter prints
        // as variantFilter='null'. Blocks print through their own toString.
        return "VariantConfiguration{" +
                "name='" + name + '\'' +
                ", enabled=" + enabled +
                ", variantFilter='" + variantFilter + '\'' +
                ", autoStart=" + autoStart +
                ", userActions=" + userActions +
                ", webRequests=" + webRequests +
                ", hybridWebView=" + hybridWebView +
                ", crashReporting=" + crashReporting +
                ", nativeCrashReporting=" + nativeCrashReporting +
                ", anrReporting=" + anrReporting +
                ", lifecycle=" + lifecycle +
                ", locationMonitoring=" + locationMonitoring +
                ", userOptIn=" + userOptIn +
                ", exclude=" + exclude +
                ", agentBehavior=" + agentBehavior +
                ", behavioralEvents=" + behavioralEvents +
                ", debug=" + debug +
                ", sessionReplay=" + sessionReplay +
                '}';
    }
}
