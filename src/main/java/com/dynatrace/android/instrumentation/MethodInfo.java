package com.dynatrace.android.instrumentation;

import java.util.List;

/**
 * Describes a method a sensor targets: name, descriptor, access flags, generic signature (may be
 * null) and declared exceptions (internal names).
 */
public class MethodInfo {

    private final String name;
    private final String desc;
    private final int access;
    private final String signature;
    private final List<String> exceptions;

    public MethodInfo(String name, String desc, int access, String signature, List<String> exceptions) {
        this.name = name;
        this.desc = desc;
        this.access = access;
        this.signature = signature;
        this.exceptions = exceptions;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getAccess() {
        return access;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getExceptions() {
        return exceptions;
    }
}
