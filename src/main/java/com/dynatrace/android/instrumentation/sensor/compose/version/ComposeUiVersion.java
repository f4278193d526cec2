/*
 * Lists Compose UI versions oldest first, so the comparison helpers work on ordinal order. It also
 * maps each version to one of three API groups: V1_4 to compose14, V1_5 and V1_6 to compose15, and
 * V1_7 through V1_10 to compose17.
 */
package com.dynatrace.android.instrumentation.sensor.compose.version;

public enum ComposeUiVersion {
    /**
     * Declaration order is the version order used by compareTo; a new constant placed out of
     * sequence would make isLater and the other helpers give wrong answers.
     */
    V1_4,
    V1_5,
    V1_6,
    V1_7,
    V1_8,
    V1_9,
    V1_10;

    /**
     * Returns the group in slash form, suited to internal names in bytecode.
     */
    static String getVersionPackage(ComposeUiVersion composeUiVersion) {
        String composePackage;
        switch (composeUiVersion) {
            case V1_5:
            case V1_6:
                composePackage = "com/dynatrace/android/internal/api/compose15";
                break;
            case V1_7:
            case V1_8:
            case V1_9:
            case V1_10:
                composePackage = "com/dynatrace/android/internal/api/compose17";
            break;
            // Catches V1_4 and any constant that has no case of its own.
            default:
                composePackage = "com/dynatrace/android/internal/api/compose14";
                break;
        }
        return composePackage;
    }

    /**
     * Same grouping as getVersionPackage, but as a dotted class name; both switches must stay in
     * step.
     */
    static String getInstrumentorApi(ComposeUiVersion composeUiVersion) {
        String instrumentorApi;
        switch (composeUiVersion) {
            case V1_5:
            case V1_6:
                instrumentorApi = "com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi";
                break;
            case V1_7:
            case V1_8:
            case V1_9:
            case V1_10:
                instrumentorApi = "com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi";
                break;
            default:
                instrumentorApi = "com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi";
                break;
        }
        return instrumentorApi;
    }

    /**
     * Example: V1_8.isLater(V1_7) is true, while V1_7.isLater(V1_7) is false and
     * V1_7.isLaterOrEqual(V1_7) is true.
     */
    public boolean isLater(ComposeUiVersion composeUiVersion) {
        return this.compareTo(composeUiVersion) > 0;
    }

    public boolean isLaterOrEqual(ComposeUiVersion composeUiVersion) {
        return this.compareTo(composeUiVersion) >= 0;
    }

    public boolean isPreviousOrEqual(ComposeUiVersion composeUiVersion) {
        return this.compareTo(composeUiVersion) <= 0;
    }

    public boolean isPrevious(ComposeUiVersion composeUiVersion) {
        return this.compareTo(composeUiVersion) < 0;
    }

}
