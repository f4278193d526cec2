/*
 * Mutable holder for four debug switches. The setters without a set prefix write them and the
 * getters of the api interface read them. The copy constructor, equals, hashCode and toString each
 * cover all four fields, so a new field must be added to every one of them.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds the debug DSL flags. Only certificateValidation is on by default; byteCodeVerification and
 * failOnWarnings are deactivated and only make VerificationUtil warn.
 */
public class DebugOptions implements Serializable, com.dynatrace.tools.android.api.DebugOptions {

    /**
     * All fields are primitives, so default Java serialization carries the whole state, with
     * nothing transient to rebuild.
     */
    private boolean agentLogging;
    private boolean certificateValidation;
    private boolean byteCodeVerification;
    private boolean failOnWarnings;

    public DebugOptions() {
        // The arguments are positional in constructor order, so only the second,
        // certificateValidation, starts true; swapping parameters in the full constructor would
        // silently change which default is on.
        this(
                false,
                true,
                false,
                false
        );
    }

    /**
     * Copy constructor. All fields are primitives, so the copy shares no state with the source.
     */
    DebugOptions(DebugOptions options) {
        this(
                options.agentLogging,
                options.certificateValidation,
                options.byteCodeVerification,
                options.failOnWarnings
        );
    }

    /**
     * Every other constructor delegates here, so this is the single place where the fields are
     * assigned.
     */
    DebugOptions(boolean agentLogging, boolean certificateValidation, boolean byteCodeVerification, boolean failOnWarnings) {
        this.agentLogging = agentLogging;
        this.certificateValidation = certificateValidation;
        this.byteCodeVerification = byteCodeVerification;
        this.failOnWarnings = failOnWarnings;
    }

    public void agentLogging(boolean agentLogging) {
        this.agentLogging = agentLogging;
    }

    public void certificateValidation(boolean certificateValidation) {
        this.certificateValidation = certificateValidation;
    }

    public void byteCodeVerification(boolean byteCodeVerification) {
        this.byteCodeVerification = byteCodeVerification;
    }

    public void failOnWarnings(boolean failOnWarnings) {
        this.failOnWarnings = failOnWarnings;
    }

    @Override
    public boolean isAgentLogging() {
        return agentLogging;
    }

    @Override
    public boolean isCertificateValidation() {
        return certificateValidation;
    }

    @Override
    public boolean isByteCodeVerification() {
        return byteCodeVerification;
    }

    @Override
    public boolean isFailOnWarnings() {
        return failOnWarnings;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects keep equal hash
        // codes.
        return Objects.hash(agentLogging, certificateValidation, byteCodeVerification, failOnWarnings);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof rather than a class comparison, so an instance of a subclass with the same
        // four flags equals a plain DebugOptions.
        if (!(obj instanceof DebugOptions)) {
            return false;
        }
        DebugOptions other = (DebugOptions) obj;
        return agentLogging == other.agentLogging &&
                certificateValidation == other.certificateValidation &&
                byteCodeVerification == other.byteCodeVerification &&
                failOnWarnings == other.failOnWarnings;
    }

    @Override
    public String toString() {
        return "DebugOptions{" +
                "agentLogging=" + agentLogging +
                ", certificateValidation=" + certificateValidation +
                ", byteCodeVerification=" + byteCodeVerification +
                ", failOnWarnings=" + failOnWarnings +
                '}';
    }
}
