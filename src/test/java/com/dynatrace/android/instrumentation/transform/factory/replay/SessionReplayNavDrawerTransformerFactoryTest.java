/*
 * Checks that with session replay on, DrawerLayout.addDrawerListener in app code is rerouted to a
 * static agent hook.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.junit.jupiter.api.Test;

class SessionReplayNavDrawerTransformerFactoryTest {

    @Test
    void reroutesTheDrawerListenerOfADrawerLayout() throws Exception {
        VariantConfiguration c = Classes.configuration();
        c.sessionReplay(o -> o.enabled(true));
        // DrawerLayout is compiled alongside the app class so that the app compiles and the
        // resolver can see its nested listener interface.
        String app = Classes.text(Classes.instrument(c, Classes.compile(
                "package androidx.drawerlayout.widget; public class DrawerLayout {"
                        + " public interface DrawerListener {} public void addDrawerListener(DrawerListener l) {} }",
                "package app; import androidx.drawerlayout.widget.DrawerLayout; public class Menu {"
                        + " void bind(DrawerLayout d, DrawerLayout.DrawerListener l) { d.addDrawerListener(l); } }"
        )).get("app.Menu"));

        // The nested interface appears with $ in the descriptor. The drawer layout is the first
        // argument and the listener the second, and the virtual call must be gone.
        assertTrue(app.contains("INVOKESTATIC com/dynatrace/android/internal/api/InstrumentorApi.addDrawerListener (Landroidx/"
                + "drawerlayout/widget/DrawerLayout;Landroidx/drawerlayout/widget/DrawerLayout$DrawerListener;)V")
                && !app.contains("INVOKEVIRTUAL"), app);
    }
}
