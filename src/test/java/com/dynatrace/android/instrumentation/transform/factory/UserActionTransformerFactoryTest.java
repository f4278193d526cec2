/*
 * Checks how a click listener is instrumented: with the default configuration its onClick reports
 * entry and exit, and with the click sensor off it is left alone. Both tests compile the shared
 * LISTENER source.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.junit.jupiter.api.Test;

class UserActionTransformerFactoryTest {

    /**
     * onClick has a body of its own, so the tests can check that entry and exit reporting surround
     * it.
     */
    private static final String LISTENER = "package app; public class Ok implements android.view.View.OnClickListener {"
            + " public void onClick(android.view.View v) { v.setEnabled(false); } }";

    @Test
    void reportsEntryAndExitOfTheListenerMethod() throws Exception {
        String app = Classes.text(Classes.instrument(Classes.configuration(), Classes.compile(LISTENER)).get("app.Ok"));

        // The entry callback runs with the view before setEnabled, and the exit callback runs
        // right before RETURN, so the original body stays between the two.
        assertTrue(app.matches("(?s).*ALOAD 1\\s+INVOKESTATIC com/dynatrace/android/callback/Callback.onClick \\(Landroid/view/View;\\)V"
                + "\\s+.*setEnabled.*ALOAD 1\\s+INVOKESTATIC com/dynatrace/android/callback/Callback.onClickExit \\(Landroid/view/View;\\)V"
                + "\\s+RETURN.*"), app);
    }

    @Test
    void sensorThatIsOffLeavesItsListenerUntouched() throws Exception {
        VariantConfiguration c = Classes.configuration();
        // Only the click sensor is turned off; every other setting stays at its default.
        c.userActions(o -> o.sensors(s -> s.click(false)));

        // No Callback reference at all may appear in the disassembly, so neither entry nor exit
        // reporting is added.
        assertFalse(Classes.text(Classes.instrument(c, Classes.compile(LISTENER)).get("app.Ok")).contains("Callback"));
    }
}
