/*
 * Holds an immutable set of preset agent settings that can only be created through the nested
 * Builder. The Builder starts from fixed defaults, and each with-method overwrites one value and
 * returns the same Builder so calls can be chained. build() checks that both domain arrays are
 * non-null, and then the private constructor copies every Builder field into a final field. The
 * getters only return stored values, and the two String arrays are kept as the very array objects
 * the caller supplied, so later writes into such an array show through in the built configuration.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

public class PresetConfiguration {

    private final boolean certificateValidation;
    private final int graceTime;
    private final int waitTime;
    private final boolean sendEmptyActions;
    private final boolean namePrivacy;
    private final boolean applicationMonitoring;
    private final boolean activityMonitoring;
    private final boolean crashReporting;
    private final boolean nativeCrashReporting;
    private final boolean anrReporting;
    private final boolean webRequestTiming;
    /**
     * Both domain arrays are non-null after build(), which rejects null, but either can be empty,
     * which is also the Builder default.
     */
    private final String[] monitoredDomains;
    private final String[] monitoredHttpsDomains;
    private final boolean hybridApp;
    private final boolean fileDomainCookies;
    private final boolean debugLogLevel;
    private final boolean autoStart;
    private final boolean userOptIn;
    private final boolean startupLoadBalancing;
    private final boolean startupWithGrailEnabled;
    private final InstrumentationFlavor instrumentationFlavor;
    private final boolean isSessionReplayEnabled;
    private final boolean rageTapDetection;
    private final int eventThrottlingLimit;
    private final int replaySyncSizeThresholdKb;
    private final boolean enableOfflineRecovery;

    /**
     * Private, so instances come only from Builder.build() and always after its null checks. Each
     * value is read from the Builder once here, so later with-calls on the Builder leave this
     * object unchanged; only writes into the shared array contents reach it.
     */
    private PresetConfiguration(Builder builder) {
        this.certificateValidation = builder.certificateValidation;
        this.graceTime = builder.graceTime;
        this.waitTime = builder.waitTime;
        this.sendEmptyActions = builder.sendEmptyActions;
        this.namePrivacy = builder.namePrivacy;
        this.applicationMonitoring = builder.applicationMonitoring;
        this.activityMonitoring = builder.activityMonitoring;
        this.crashReporting = builder.crashReporting;
        this.nativeCrashReporting = builder.nativeCrashReporting;
        this.anrReporting = builder.anrReporting;
        this.webRequestTiming = builder.webRequestTiming;
        this.monitoredDomains = builder.monitoredDomains;
        this.monitoredHttpsDomains = builder.monitoredHttpsDomains;
        this.hybridApp = builder.hybridApp;
        this.fileDomainCookies = builder.fileDomainCookies;
        this.debugLogLevel = builder.debugLogLevel;
        this.autoStart = builder.autoStart;
        this.userOptIn = builder.userOptIn;
        this.startupLoadBalancing = builder.startupLoadBalancing;
        this.startupWithGrailEnabled = builder.startupWithGrailEnabled;
        this.instrumentationFlavor = builder.instrumentationFlavor;
        this.isSessionReplayEnabled = builder.isSessionReplayEnabled;
        this.rageTapDetection = builder.rageTapDetection;
        this.eventThrottlingLimit = builder.eventThrottlingLimit;
        this.replaySyncSizeThresholdKb = builder.replaySyncSizeThresholdKb;
        this.enableOfflineRecovery = builder.enableOfflineRecovery;
    }

    public boolean isCertificateValidation() {
        return certificateValidation;
    }

    public int getGraceTime() {
        return graceTime;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public boolean isSendEmptyActions() {
        return sendEmptyActions;
    }

    public boolean isNamePrivacy() {
        return namePrivacy;
    }

    public boolean isApplicationMonitoring() {
        return applicationMonitoring;
    }

    public boolean isActivityMonitoring() {
        return activityMonitoring;
    }

    public boolean isCrashReporting() {
        return crashReporting;
    }

    public boolean isNativeCrashReporting() {
        return nativeCrashReporting;
    }

    public boolean isAnrReporting() {
        return anrReporting;
    }

    public boolean isWebRequestTiming() {
        return webRequestTiming;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes what
     * every later caller of this getter sees.
     */
    public String[] getMonitoredDomains() {
        return monitoredDomains;
    }

    /**
     * Shares its array the same way as getMonitoredDomains: it is the array given to the Builder,
     * or the Builder's empty default.
     */
    public String[] getMonitoredHttpsDomains() {
        return monitoredHttpsDomains;
    }

    public boolean isHybridApp() {
        return hybridApp;
    }

    public boolean isFileDomainCookies() {
        return fileDomainCookies;
    }

    public boolean isDebugLogLevel() {
        return debugLogLevel;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isUserOptIn() {
        return userOptIn;
    }

    public boolean isStartupLoadBalancing() {
        return startupLoadBalancing;
    }

    public boolean isStartupWithGrailEnabled() {
        return startupWithGrailEnabled;
    }

    public InstrumentationFlavor getInstrumentationFlavor() {
        return instrumentationFlavor;
    }

    /**
     * Reads the field isSessionReplayEnabled, which the Builder sets to false by default, so this
     * returns false unless withSessionReplayEnabled(true) was called.
     */
    public boolean isSessionReplayEnabled() {
        return isSessionReplayEnabled;
    }
    public boolean isRageTapDetection() {
        return rageTapDetection;
    }

    public int getEventThrottlingLimit() {
        return eventThrottlingLimit;
    }

    public int getReplaySyncSizeThresholdKb() {
        return replaySyncSizeThresholdKb;
    }
    public boolean isOfflineRecoveryEnabled() {
        return enableOfflineRecovery;
    }

    /**
     * Collects values for a PresetConfiguration. Every field starts with a default, so build()
     * succeeds even when no with-method is called, and one Builder can build several
     * configurations that share the same domain arrays.
     */
    public static class Builder {
        /**
         * Defaults: namePrivacy and isSessionReplayEnabled start false, and every other boolean
         * flag starts true.
         */
        private boolean certificateValidation = true;
        /**
         * The numeric defaults are 500 for graceTime and 60000 for waitTime. Neither the
         * with-methods nor build() check a range, so zero or negative values pass through
         * unchanged.
         */
        private int graceTime = 500;
        private int waitTime = 60000;
        private boolean sendEmptyActions = true;
        private boolean namePrivacy = false;
        private boolean applicationMonitoring = true;
        private boolean activityMonitoring = true;
        private boolean crashReporting = true;
        private boolean nativeCrashReporting = true;
        private boolean anrReporting = true;
        private boolean webRequestTiming = true;
        /**
         * Starting with empty arrays instead of null lets build() pass its null checks when the
         * domain setters are never called.
         */
        private String[] monitoredDomains = new String[0];
        private String[] monitoredHttpsDomains = new String[0];
        private boolean hybridApp = true;
        private boolean fileDomainCookies = true;
        private boolean debugLogLevel = true;
        private boolean autoStart = true;
        private boolean userOptIn = true;
        private boolean startupLoadBalancing = true;
        private boolean startupWithGrailEnabled = true;
        private InstrumentationFlavor instrumentationFlavor = InstrumentationFlavor.PLAIN;
        private boolean isSessionReplayEnabled = false;
        private boolean rageTapDetection = true;
        /**
         * Defaults are 1000 for eventThrottlingLimit and 100 for replaySyncSizeThresholdKb, and
         * neither is range-checked either.
         */
        private int eventThrottlingLimit = 1000;
        private int replaySyncSizeThresholdKb = 100;
        private boolean enableOfflineRecovery = true;

        /**
         * Each with-method overwrites one field and returns this, so chained calls apply in order
         * and a repeated call keeps only the last value; for example,
         * withGraceTime(100).withGraceTime(200) builds with 200.
         */
        public Builder withCertificateValidation(boolean certificateValidation) {
            this.certificateValidation = certificateValidation;
            return this;
        }

        public Builder withGraceTime(int graceTime) {
            this.graceTime = graceTime;
            return this;
        }

        public Builder withWaitTime(int waitTime) {
            this.waitTime = waitTime;
            return this;
        }

        public Builder withSendEmptyActions(boolean sendEmptyActions) {
            this.sendEmptyActions = sendEmptyActions;
            return this;
        }

        public Builder withNamePrivacy(boolean namePrivacy) {
            this.namePrivacy = namePrivacy;
            return this;
        }

        public Builder withApplicationMonitoring(boolean applicationMonitoring) {
            this.applicationMonitoring = applicationMonitoring;
            return this;
        }

        public Builder withActivityMonitoring(boolean activityMonitoring) {
            this.activityMonitoring = activityMonitoring;
            return this;
        }

        public Builder withCrashReporting(boolean crashReporting) {
            this.crashReporting = crashReporting;
            return this;
        }
        public Builder withNativeCrashReporting(boolean nativeCrashReporting) {
            this.nativeCrashReporting = nativeCrashReporting;
            return this;
        }

        public Builder withAnrReporting(boolean anrReporting) {
            this.anrReporting = anrReporting;
            return this;
        }

        public Builder withWebRequestTiming(boolean webRequestTiming) {
            this.webRequestTiming = webRequestTiming;
            return this;
        }

        /**
         * Stores the array reference as given. Null is accepted here and only rejected later by
         * build(), so the error surfaces at build time rather than at this call.
         */
        public Builder withMonitoredDomains(String[] monitoredDomains) {
            this.monitoredDomains = monitoredDomains;
            return this;
        }

        /**
         * Works like withMonitoredDomains: the array is not copied, and null is only caught by
         * build().
         */
        public Builder withMonitoredHttpsDomains(String[] monitoredHttpsDomains) {
            this.monitoredHttpsDomains = monitoredHttpsDomains;
            return this;
        }

        public Builder withHybridApp(boolean hybridApp) {
            this.hybridApp = hybridApp;
            return this;
        }

        public Builder withFileDomainCookies(boolean fileDomainCookies) {
            this.fileDomainCookies = fileDomainCookies;
            return this;
        }

        public Builder withDebugLogLevel(boolean debugLogLevel) {
            this.debugLogLevel = debugLogLevel;
            return this;
        }

        public Builder withAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public Builder withUserOptIn(boolean userOptIn) {
            this.userOptIn = userOptIn;
            return this;
        }

        public Builder withStartupLoadBalancing(boolean startupLoadBalancing) {
            this.startupLoadBalancing = startupLoadBalancing;
            return this;
        }

        public Builder withStartupWithGrailEnabled(boolean startupWithGrailEnabled) {
            this.startupWithGrailEnabled = startupWithGrailEnabled;
            return this;
        }

        public Builder withInstrumentationFlavor(InstrumentationFlavor instrumentationFlavor) {
            this.instrumentationFlavor = instrumentationFlavor;
            return this;
        }

        public Builder withSessionReplayEnabled(boolean isSessionReplayEnabled) {
            this.isSessionReplayEnabled = isSessionReplayEnabled;
            return this;
        }
        public Builder withRageTapDetection(boolean rageTapDetection) {
            this.rageTapDetection = rageTapDetection;
            return this;
        }
        public Builder withEventThrottlingLimit(int eventThrottlingLimit) {
            this.eventThrottlingLimit = eventThrottlingLimit;
            return this;
        }
        public Builder withReplaySyncSizeThresholdKb(int replaySyncSizeThresholdKb) {
            this.replaySyncSizeThresholdKb = replaySyncSizeThresholdKb;
            return this;
        }
        /**
         * Sets the field that isOfflineRecoveryEnabled() returns; the getter name differs from the
         * field name enableOfflineRecovery, but both refer to the same value.
         */
        public Builder withOfflineRecoveryEnabled(boolean enableOfflineRecovery) {
            this.enableOfflineRecovery = enableOfflineRecovery;
            return this;
        }

        /**
         * Validates only the two array fields and checks monitoredDomains first, so if both are
         * null the exception names monitoredDomains. With the defaults or any non-null arrays,
         * including empty ones, it returns a new configuration built from the Builder's current
         * state.
         */
        public PresetConfiguration build() {
            if (monitoredDomains == null) {
                throw new IllegalArgumentException("The value for monitoredDomains must not be null");
            }
            if (monitoredHttpsDomains == null) {
                throw new IllegalArgumentException("The value for monitoredHttpsDomains must not be null");
            }
            return new PresetConfiguration(this);
        }
    }
}
