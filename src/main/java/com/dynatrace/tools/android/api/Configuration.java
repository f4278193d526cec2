package com.dynatrace.tools.android.api;

/**
 * Per-build-variant instrumentation settings. When isEnabled is false,
 * VerificationUtil.verifyVariantConfiguration returns before any other check, so none of the
 * nested options are validated. For an enabled variant, the nested getters are dereferenced
 * without null checks, so implementations must return non-null option objects. Rules enforced
 * there: Session Replay requires isUserOptIn; auto-start fields must be null when auto-start is
 * off; enabled user action, web request and lifecycle monitoring each need at least one active
 * sensor; exclude lists must be non-null. The hybrid settings and crash, ANR and location flags
 * are not checked.
 */
public interface Configuration {

  /**
   * Defines if for this type of the build variant the agent should be instrumented.
   * <p> Default: {@value ConfigurationDefaults#ENABLED}
   * <p> Possible values are: <p> {@code true}: The instrumentation of this variant type is done
   * according to the settings of this ExtConfiguration <p> {@code false}: This variant type is
   * ignored and not instrumented.
   */
  public boolean isEnabled();

  /**
   * Settings for the automatic startup of the agent
   */
  StartOptions getAutoStart();

  /**
   * Settings for reporting of user actions
   */
  UserActionOptions getUserActions();

  /**
   * Settings for collection of Session Replay relevant information
   */
  SessionReplayOptions getSessionReplay();

  /**
   * Settings for collection of web request monitoring.
   */
  WebRequestOptions getWebRequests();

  /**
   * Settings for the HybridWebView feature supported by the Hybrid Monitoring
   */
  HybridOptions getHybridWebView();

  /**
   * Defines if crashes are automatically reported to the monitoring server.
   * <p> Default: {@value ConfigurationDefaults#CRASH_REPORTING}.
   * <p> Possible values are: <p> {@code true}: Crashes are reported <p> {@code false}: Crashes are
   * ignored, not reported.
   */
  public boolean isCrashReporting();

  /**
   * Defines if native crashes are automatically reported to the monitoring server.
   * <p> Default: {@value ConfigurationDefaults#NATIVE_CRASH_REPORTING}.
   * <p> Possible values are: <p> {@code true}: Native crashes are reported <p> {@code false}:
   * Native crashes are ignored, not reported.
   */
  public boolean isNativeCrashReporting();

  /**
   * Defines if ANR errors are automatically reported to the monitoring server.
   * <p> Default: {@value ConfigurationDefaults#ANR_REPORTING}.
   * <p> Possible values are: <p> {@code true}: ANR errors are reported <p> {@code false}: ANR
   * errors are ignored, not reported.
   */
  public boolean isAnrReporting();

  /**
   * Settings for collection of applications lifecycle events (e.g., startup, foreground/background
   * switches, shutdown)
   */
  LifecycleOptions getLifecycle();

  /**
   * Defines if location information should be collected for the application.
   * <p> Default: {@value ConfigurationDefaults#LOCATION_MONITORING}.
   * <p> Possible values are: <p> {@code true}: Location information is collected <p> {@code false}:
   * Location information is not collected.
   */
  public boolean isLocationMonitoring();

  /**
   * Defines if user optIn mode is activated. Session Replay requires this mode to be enabled.
   * <p> Default: {@value ConfigurationDefaults#USER_OPT_IN}.
   * <p> Possible values are: <p> {@code true}: User optIn is activated <p> {@code false}: User
   * optIn is deactivated.
   */
  public boolean isUserOptIn();

  /**
   * Class/package filter for instrumentation. The filters can be defined for: <p> packages,
   * classes, methods <p> All values defined for packages, classes or methods are used to exclude
   * them from the instrumentation.
   */
  ExcludeOptions getExclude();

  /**
   * Settings which influence the agents behavior, e.g., regarding initialization of the agent
   */
  AgentBehaviorOptions getAgentBehavior();

  /**
   * Settings for the Behavioral Events
   */
  BehavioralEventsOptions getBehavioralEvents();

  /**
   * Settings for monitoring of the agent internals.
   */
  DebugOptions getDebug();

}
