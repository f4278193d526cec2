/*
 * Checks how ExcludeOptions turns its DSL entries into class and method filters. Its two filters
 * are passed to ExclusionManager, which is then asked about concrete names. One test covers plain
 * package, class and method names; the other covers regex filter entries.
 */
package com.dynatrace.tools.android.dsl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import org.gradle.internal.reflect.DirectInstantiator;
import org.junit.jupiter.api.Test;

class ExcludeOptionsTest {

    /**
     * Built only after all options are set, so it sees every entry.
     */
    private static ExclusionManager manager(ExcludeOptions options) {
        return new ExclusionManager(options.getClassLevelFilter(), options.getMethodLevelFilter());
    }

    @Test
    void packagesClassesAndMethodsExcludeByName() {
        ExcludeOptions options = new ExcludeOptions(DirectInstantiator.INSTANCE);
        options.packages("com.a");
        options.classes("com.b.B");
        options.methods("com.c.C.run");
        ExclusionManager manager = manager(options);

        // Packages match at package boundaries: "com.a" excludes com.a.X and its subpackage
        // com.a.sub.Y, but not com.ab.X.
        assertTrue(manager.filterClass("com.a.X"));
        assertTrue(manager.filterClass("com.a.sub.Y"));
        assertFalse(manager.filterClass("com.ab.X"));
        assertTrue(manager.filterClass("com.b.B"));
        // A class entry also excludes its nested classes ("$" suffix), but not a class whose name
        // merely starts with the same text.
        assertTrue(manager.filterClass("com.b.B$1"));
        assertFalse(manager.filterClass("com.b.Bc"));
        // A methods entry does not exclude its whole class.
        assertFalse(manager.filterClass("com.c.C"));

        // A methods entry matches every descriptor, but the method name must match in full.
        assertTrue(manager.filterMethod("com.c.C", "run", "()V"));
        assertTrue(manager.filterMethod("com.c.C", "run", "(I)V"));
        assertFalse(manager.filterMethod("com.c.C", "runner", "()V"));
        assertFalse(manager.filterMethod("com.c.D", "run", "()V"));
    }

    @Test
    void filterEntriesMatchWholeNamesAndOnlyClassPatternsExcludeClasses() {
        ExcludeOptions options = new ExcludeOptions(DirectInstantiator.INSTANCE);
        // The patterns must match the whole name, so "org.com.d.D" is not excluded even though it
        // contains a match.
        options.filter(f -> f.className("com\\.d\\..*"));
        options.filter(f -> {
            f.className("com\\.e\\.E");
            f.methodName("on.*");
            f.methodDescription("\\(Landroid/view/View;\\)V");
        });
        ExclusionManager manager = manager(options);

        assertTrue(manager.filterClass("com.d.D"));
        assertFalse(manager.filterClass("org.com.d.D"));
        // An entry that also has method parts excludes only methods, never the class com.e.E
        // itself.
        assertFalse(manager.filterClass("com.e.E"));

        // Class, method name and descriptor must all match; changing any one of them, as in the
        // next three lines, lets the method through.
        assertTrue(manager.filterMethod("com.e.E", "onClick", "(Landroid/view/View;)V"));
        assertFalse(manager.filterMethod("com.e.E", "onClick", "(Landroid/view/View;I)V"));
        assertFalse(manager.filterMethod("com.e.E", "click", "(Landroid/view/View;)V"));
        assertFalse(manager.filterMethod("com.e.Ex", "onClick", "(Landroid/view/View;)V"));
    }
}
