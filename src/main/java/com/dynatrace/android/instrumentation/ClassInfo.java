package com.dynatrace.android.instrumentation;

import java.util.Collections;
import java.util.List;

/**
 * What the instrumentation knows about a class without loading it: its dotted name, the dotted
 * names of its superclass chain (direct superclass first) and of all interfaces it implements,
 * directly or through its supertypes. complete is true only when the class and all its supertypes
 * were found; a class that was not found at all has empty lists.
 */
public class ClassInfo {

    private final String name;
    private final List<String> superClasses;
    private final List<String> interfaces;
    private final boolean complete;

    public ClassInfo(String name, List<String> superClasses, List<String> interfaces, boolean complete) {
        this.name = name;
        this.superClasses = Collections.unmodifiableList(superClasses);
        this.interfaces = Collections.unmodifiableList(interfaces);
        this.complete = complete;
    }

    public String getName() {
        return name;
    }

    public List<String> getSuperClasses() {
        return superClasses;
    }

    public List<String> getInterfaces() {
        return interfaces;
    }

    public boolean isComplete() {
        return complete;
    }
}
