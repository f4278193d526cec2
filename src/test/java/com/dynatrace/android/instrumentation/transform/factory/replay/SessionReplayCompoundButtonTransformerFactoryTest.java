/*
 * Checks that with session replay on, setting a checked-change listener on a CheckBox is rerouted
 * to the agent's instrumentation API.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.junit.jupiter.api.Test;

class SessionReplayCompoundButtonTransformerFactoryTest {

    @Test
    void reroutesTheCheckedChangeListenerOfACheckBox() throws Exception {
        VariantConfiguration c = Classes.configuration();
        // Session replay must be enabled for this replay transform to apply.
        c.sessionReplay(o -> o.enabled(true));
        String app = Classes.text(Classes.instrument(c, Classes.compile(
                "package app; import android.widget.*; public class Terms {"
                        + " void bind(CheckBox box, CompoundButton.OnCheckedChangeListener l) { box.setOnCheckedChangeListener(l); } }"
        )).get("app.Terms"));

        // The call on CheckBox becomes a static call typed on CompoundButton, taking the button
        // and the listener. With no INVOKEVIRTUAL left, the original setter call is gone.
        assertTrue(app.contains("INVOKESTATIC com/dynatrace/android/internal/api/InstrumentorApi.setOnCheckedChangeListener "
                + "(Landroid/widget/CompoundButton;Landroid/widget/CompoundButton$OnCheckedChangeListener;)V")
                && !app.contains("INVOKEVIRTUAL"), app);
    }
}
