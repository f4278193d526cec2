/*
 * Turns the plugin's Configuration and a few build-level values into the bytecode transformer
 * factories and the preset agent settings that an Instrumentor uses. selectTransformerFactories
 * reads the user action, web request, hybrid, location and session replay options and appends a
 * factory for each enabled feature, in a fixed order. The lifecycle factory, the agent
 * configuration factory and the three Compose user-interaction factories are added whatever the
 * options say. The agent configuration factory is fed by generateBuilderConfiguration and
 * generatePresetConfiguration, which read the same configuration and constructor values.
 * generateVariantSpecificInstrumentor passes the factory list, a class resolver and an exclusion
 * manager to Instrumentor.Builder.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposePagerTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionModifiersFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionNewMethodsFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeUserInteractionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserInteractionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayAppCompatListPopupWindowTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayAppCompatPopupMenuTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayCompoundButtonTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayDialogTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayListPopupWindowTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayNavDrawerTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayNewSecondaryServiceTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupMenuTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupWindowTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.compose.SessionReplayComposeTransformerFactory;
import com.dynatrace.tools.android.api.AgentBehaviorOptions;
import com.dynatrace.tools.android.api.BehavioralEventsOptions;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.DebugOptions;
import com.dynatrace.tools.android.api.HybridOptions;
import com.dynatrace.tools.android.api.LifecycleOptions;
import com.dynatrace.tools.android.api.StartOptions;
import com.dynatrace.tools.android.api.UserActionOptions;
import com.dynatrace.tools.android.api.UserActionSensors;
import com.dynatrace.tools.android.api.WebRequestOptions;
import com.dynatrace.tools.android.api.WebRequestSensors;

import java.util.ArrayList;
import java.util.List;

public class InstrumentorConfigurator {
    private final Configuration configuration;
    /**
     * Used twice: it is copied into the preset configuration, and it decides whether
     * UserInteractionTransformerFactory is added (PLAIN only).
     */
    private final InstrumentationFlavor instrumentationFlavor;
    /**
     * Not read by any factory selection; it only reaches the agent through the preset builder.
     */
    private final int eventThrottlingLimit;

    private final boolean enableOfflineRecovery;

    /**
     * Consulted only inside the user-actions branch, so it has no effect when user actions are
     * disabled, even if session replay is on.
     */
    private final boolean isNewSecondaryServiceEnabled;

    /**
     * Passed unchanged to the preset builder's replay sync size threshold.
     */
    private final int replaySyncSizeThresholdKb;

    /**
     * Stores the values without checks; a null configuration only fails later, when
     * selectTransformerFactories or generatePresetConfiguration first calls a getter on it.
     */
    public InstrumentorConfigurator(Configuration configuration,
                                    InstrumentationFlavor instrumentationFlavor,
                                    int eventThrottlingLimit,
                                    boolean isNewSecondaryServiceEnabled,
                                    int replaySyncSizeThresholdKb,
                                    boolean enableOfflineRecovery) {
        this.configuration = configuration;
        this.instrumentationFlavor = instrumentationFlavor;
        this.eventThrottlingLimit = eventThrottlingLimit;
        this.isNewSecondaryServiceEnabled = isNewSecondaryServiceEnabled;
        this.replaySyncSizeThresholdKb = replaySyncSizeThresholdKb;
        this.enableOfflineRecovery = enableOfflineRecovery;
    }

    /**
     * Builds a new list on every call, so callers may modify it. Factories are appended in the
     * order written below, and the returned list keeps that order.
     */
    public List<TransformerFactory> selectTransformerFactories() {
        final UserActionOptions userActionOptions = configuration.getUserActions();
        final HybridOptions hybridOptions = configuration.getHybridWebView();
        final WebRequestOptions webRequestOptions = configuration.getWebRequests();

        List<TransformerFactory> factories  = new ArrayList<>();
        // With user actions disabled, this whole branch is skipped: no classic listener factory,
        // no Compose factories and no new secondary service factory.
        if (userActionOptions.isEnabled()) {
            UserActionSensors sensors = userActionOptions.getSensors();
            // Each builder flag mirrors one sensor switch, so a sensor that is turned off gives a
            // factory that still exists but has that listener type disabled.
            factories.add(new UserActionTransformerFactory(new UserActionTransformerFactory.Sensors.Builder()
                    .withOnClickListener(sensors.isClick())
                    .withOnItemClickListener(sensors.isItemClick())
                    .withOnItemSelectedListener(sensors.isItemSelect())
                    .withOnMenuItemClickListener(sensors.isMenuClick())
                    .withOnPageChangeListener(sensors.isPageChange())
                    .withOnRefreshListener(sensors.isRefresh())
                    .withOnOptionsItemSelected(sensors.isOptionSelect())
                    .build()));
            if (userActionOptions.isComposeEnabled()) {
                // Semantics capture is forced off while name privacy is on. For example,
                // namePrivacy=true with composeSemantics=true gives false, and that same value
                // goes to the pager factory.
                boolean isComposeSemantics = !configuration.getUserActions().isNamePrivacy() && sensors.isComposeSemantics();
                factories.add(new ComposeTransformFactory(new ComposeTransformFactory.Sensors.Builder()
                        .withComposeClickable(sensors.isComposeClickable())
                        .withComposeSwipeable(sensors.isComposeSwipeable())
                        .withComposeSemantics(isComposeSemantics)
                        .withComposeSlider(sensors.isComposeSlider())
                        .withComposePullRefresh(sensors.isComposePullRefresh())
                        .build()));
                // The pager factory is added only when Compose user actions are enabled and the
                // pager sensor is set.
                if (sensors.isComposePager()) {
                    factories.add(new ComposePagerTransformFactory(isComposeSemantics));
                }
            }
            // This links the new secondary service to user action monitoring rather than to the
            // session replay options checked further down.
            if (isNewSecondaryServiceEnabled) {
                factories.add(new SessionReplayNewSecondaryServiceTransformerFactory());
            }

        }
        // Each HTTP client sensor adds its own factory independently. With web requests disabled,
        // none are added, and generatePresetConfiguration also turns web request timing off.
        if (webRequestOptions.isEnabled()) {
            WebRequestSensors sensors = webRequestOptions.getSensors();
            if (sensors.isHttpUrlConnection()) {
                factories.add(new HttpUrlConnectionTransformerFactory());
            }
            if (sensors.isOkHttp()) {
                factories.add(new OkHttpTransformerFactory());
            }
            if (sensors.isHttpClient()) {
                factories.add(new HttpClientTransformerFactory());
            }
        }

            // Added with no condition. The lifecycle options only shape the preset's application
            // and activity monitoring flags.
            factories.add(new LifecycleTransformerFactory());

        if (hybridOptions.isEnabled()) {
            factories.add(new HybridAppTransformerFactory());
        }
        if (configuration.isLocationMonitoring()) {
            factories.add(new LocationTransformerFactory());
        }

        // The builder configuration is null when auto-start is off, so this factory always
        // receives a preset but not always start data.
        factories.add(new AgentConfigurationTransformerFactory(generateBuilderConfiguration(), generatePresetConfiguration()));

        // Session replay adds thirteen view-level factories. The Compose replay factory
        // additionally needs the session replay Compose flag.
        if (configuration.getSessionReplay().isEnabled()) {
            factories.add(new ServiceInitializationTransformerFactory());
            factories.add(new SessionReplayWebViewTransformerFactory());
            factories.add(new SessionReplayScrollTransformerFactory());
            factories.add(new SessionReplayTableReloadTransformerFactory());
            factories.add(new SessionReplayDialogTransformerFactory());
            factories.add(new SessionReplayPopupWindowTransformerFactory());
            factories.add(new SessionReplayPopupMenuTransformerFactory());
            factories.add(new SessionReplayListPopupWindowTransformerFactory());
            factories.add(new SessionReplayAppCompatPopupMenuTransformerFactory());
            factories.add(new SessionReplayAppCompatListPopupWindowTransformerFactory());
            factories.add(new SessionReplayFragmentTransformerFactory());
            factories.add(new SessionReplayCompoundButtonTransformerFactory());
            factories.add(new SessionReplayNavDrawerTransformerFactory());
            if (configuration.getSessionReplay().isComposeEnabled()) {
                factories.add(new SessionReplayComposeTransformerFactory());
            }
        }

        // These three Compose user-interaction factories are added no matter which options are
        // set.
        factories.add(new ComposeUserInteractionTransformerFactory());
        factories.add(new ComposeUserInteractionNewMethodsFactory());
        factories.add(new ComposeUserInteractionModifiersFactory());

        // Only the PLAIN flavor gets the generic user interaction transformer; any other flavor
        // value skips it.
        if (instrumentationFlavor == InstrumentationFlavor.PLAIN) {
            factories.add(new UserInteractionTransformerFactory());
        }

        return factories;
    }

    /**
     * Returns null when auto-start is disabled, and AgentConfigurationTransformerFactory receives
     * that null as is.
     */
    AutoStartTransformation.BuilderConfiguration generateBuilderConfiguration() {
        StartOptions startOptions = configuration.getAutoStart();
        if (!startOptions.isEnabled()) {
            return null;
        }
        // The SaaS flag is derived only from whether a beacon URL is set: a null URL gives isSaas
        // false, and any non-null URL gives true.
        boolean isSaas = startOptions.getBeaconUrl() != null;
        return new AutoStartTransformation.BuilderConfiguration(
                startOptions.getApplicationId(),
                startOptions.getBeaconUrl(),
                isSaas);
    }

    /**
     * Collects the agent's start-up settings from every option group plus the constructor values,
     * then builds one immutable-style result through PresetConfiguration.Builder.
     */
    PresetConfiguration generatePresetConfiguration() {
        PresetConfiguration.Builder builder = new PresetConfiguration.Builder()
                .withWebRequestTiming(configuration.getWebRequests().isEnabled())
                .withCrashReporting(configuration.isCrashReporting())
                .withNativeCrashReporting(configuration.isNativeCrashReporting())
                .withAnrReporting(configuration.isAnrReporting())
                .withUserOptIn(configuration.isUserOptIn())
                .withAutoStart(configuration.getAutoStart().isEnabled())
                .withInstrumentationFlavor(instrumentationFlavor)
                .withSessionReplayEnabled(configuration.getSessionReplay().isEnabled())
                .withEventThrottlingLimit(eventThrottlingLimit)
                .withReplaySyncSizeThresholdKb(replaySyncSizeThresholdKb)
                .withOfflineRecoveryEnabled(enableOfflineRecovery);

        UserActionOptions userActionOptions = configuration.getUserActions();
        // The user action timeout becomes the grace time and the maximum duration becomes the wait
        // time.
        builder.withGraceTime(userActionOptions.getTimeout())
               .withWaitTime(userActionOptions.getMaxDuration())
               .withSendEmptyActions(userActionOptions.isEmptyActions())
               .withNamePrivacy(userActionOptions.isNamePrivacy());

        LifecycleOptions lifecycleOptions = configuration.getLifecycle();
        // Each monitoring flag needs both the lifecycle master switch and its own sensor. For
        // example, enabled=true with activity=false gives activity monitoring false.
        builder.withApplicationMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isApplication())
               .withActivityMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isActivity());

        HybridOptions hybridOptions = configuration.getHybridWebView();
        // The domain lists are copied into String arrays sized to the lists, so an empty list
        // becomes an empty array. Domains are passed even when hybrid monitoring is off;
        // withHybridApp carries that switch separately.
        builder.withMonitoredDomains(hybridOptions.getDomains().toArray(new String[0]))
               .withMonitoredHttpsDomains(hybridOptions.getHttpsDomains().toArray(new String[0]))
               .withHybridApp(hybridOptions.isEnabled())
               .withFileDomainCookies(hybridOptions.isFileDomainCookies());

        AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
        // The two agent behavior flags are copied straight through.
        builder.withStartupLoadBalancing(agentBehaviorOptions.isStartupLoadBalancing());
        builder.withStartupWithGrailEnabled(agentBehaviorOptions.isStartupWithGrailEnabled());

        BehavioralEventsOptions behavioralEventsOptions = configuration.getBehavioralEvents();
        // Only rage tap detection is taken from the behavioral events options.
        builder.withRageTapDetection(behavioralEventsOptions.isDetectRageTaps());

        DebugOptions debugOptions = configuration.getDebug();
        // The agent logging switch is what sets the debug log level.
        builder.withCertificateValidation(debugOptions.isCertificateValidation())
               .withDebugLogLevel(debugOptions.isAgentLogging());

        return builder.build();
    }

    /**
     * Each call runs selectTransformerFactories again, so the Instrumentor gets a fresh factory
     * list. Any exception from Instrumentor.Builder.build propagates to the caller.
     */
    public Instrumentor generateVariantSpecificInstrumentor(ClassResolver classResolver, ExclusionManager exclusionManager) throws Exception {
        return new Instrumentor.Builder()
                .setClassResolver(classResolver)
                .setTransformerFactories(selectTransformerFactories())
                .setExclusionManager(exclusionManager)
                .build();
    }
}
