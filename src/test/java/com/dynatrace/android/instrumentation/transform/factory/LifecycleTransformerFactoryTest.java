/*
 * Checks that an Activity subclass that declares no onCreate is given one by instrumentation,
 * under the default configuration.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;

import org.junit.jupiter.api.Test;

class LifecycleTransformerFactoryTest {

    @Test
    void activityWithoutOnCreateGetsOneThatReports() throws Exception {
        String app = Classes.text(Classes.instrument(Classes.configuration(), Classes.compile(
                "package app; public class Main extends android.app.Activity {}"
        )).get("app.Main"));

        // The generated protected onCreate must report entry, call Activity.onCreate through
        // INVOKESPECIAL, then report exit, in that order within the one method.
        assertTrue(app.matches("(?s).*protected onCreate\\(Landroid/os/Bundle;\\)V"
                + "\\s+.*INVOKESTATIC com/dynatrace/android/callback/Callback.onCreate \\(Landroid/app/Activity;\\)V"
                + "\\s+.*INVOKESPECIAL android/app/Activity.onCreate \\(Landroid/os/Bundle;\\)V"
                + "\\s+.*INVOKESTATIC com/dynatrace/android/callback/Callback.onCreateExit \\(Landroid/app/Activity;\\)V.*"), app);
    }
}
