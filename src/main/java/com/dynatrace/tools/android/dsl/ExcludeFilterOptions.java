/*
 * One exclude filter entry, created by the filter block of ExcludeOptions. Its three pattern
 * strings start as ANY and the setters overwrite them. ExcludeOptions later compiles them and
 * checks them against ANY to decide whether the entry excludes whole classes or single methods.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * One filter entry of the exclude block. Each value is a pattern over the whole name and starts
 * as ".*", which matches everything, so an entry only restricts what it sets.
 */
public class ExcludeFilterOptions implements Serializable, com.dynatrace.tools.android.api.ExcludeFilterOptions {

    /**
     * ExcludeOptions.isClassOnly compares against this by string equality. An entry whose method
     * name and descriptor are still exactly this text excludes whole classes, e.g. className
     * com\.example\..* alone. Any other match-all text, such as .+, makes the entry a method-level
     * filter.
     */
    static final String ANY = ".*";

    private String className;
    private String methodName;
    private String methodDescription;

    public ExcludeFilterOptions() {
        this(
                ANY,
                ANY,
                ANY
        );
    }

    /**
     * Strings are immutable, so copying the references gives an independent copy.
     */
    ExcludeFilterOptions(ExcludeFilterOptions options) {
        this(
                options.className,
                options.methodName,
                options.methodDescription
        );
    }

    /**
     * Values are stored uncompiled. ExcludeOptions compiles them on each filter request, so a
     * malformed pattern fails there with PatternSyntaxException, not here.
     */
    ExcludeFilterOptions(String className, String methodName, String methodDescription) {
        this.className = className;
        this.methodName = methodName;
        this.methodDescription = methodDescription;
    }

    public void className(String className) {
        this.className = className;
    }

    public void methodName(String methodName) {
        this.methodName = methodName;
    }

    public void methodDescription(String methodDescription) {
        this.methodDescription = methodDescription;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getMethodDescription() {
        return methodDescription;
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, methodDescription);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExcludeFilterOptions)) {
            return false;
        }
        ExcludeFilterOptions other = (ExcludeFilterOptions) obj;
        // Objects.equals here and Objects.hash above tolerate null, so an entry whose setter was
        // given null still compares and hashes without error.
        return Objects.equals(className, other.className) &&
                Objects.equals(methodName, other.methodName) &&
                Objects.equals(methodDescription, other.methodDescription);
    }

    @Override
    public String toString() {
        return "ExcludeFilterOptions{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodDescription='" + methodDescription + '\'' +
                '}';
    }
}
