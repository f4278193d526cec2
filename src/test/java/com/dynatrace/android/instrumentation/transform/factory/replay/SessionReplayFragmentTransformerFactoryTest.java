/*
 * Checks that with session replay on, FragmentTransaction.show and hide calls in app code are
 * rerouted to static agent hooks.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.junit.jupiter.api.Test;

class SessionReplayFragmentTransformerFactoryTest {

    @Test
    void reroutesShowAndHideOfFragments() throws Exception {
        VariantConfiguration c = Classes.configuration();
        c.sessionReplay(o -> o.enabled(true));
        // The androidx classes are compiled with the app class, so app.Tabs compiles and the
        // resolver that Classes.instrument builds from this map can see their types.
        String app = Classes.text(Classes.instrument(c, Classes.compile(
                "package androidx.fragment.app; public class Fragment {}",
                "package androidx.fragment.app; public abstract class FragmentTransaction {"
                        + " public FragmentTransaction show(Fragment f) { return this; }"
                        + " public FragmentTransaction hide(Fragment f) { return this; } }",
                "package app; import androidx.fragment.app.*; public class Tabs {"
                        + " void select(FragmentTransaction t, Fragment a, Fragment b) { t.show(a).hide(b); } }"
        )).get("app.Tabs"));

        // %s takes "Show" or "Hide". Each hook takes the transaction and the fragment and returns
        // a FragmentTransaction, matching the replaced method's return.
        String hook = "INVOKESTATIC com/dynatrace/android/internal/api/InstrumentorApi.onFragment%s (Landroidx/fragment/app/"
                + "FragmentTransaction;Landroidx/fragment/app/Fragment;)Landroidx/fragment/app/FragmentTransaction;";
        // Because the hooks return the transaction, the chained t.show(a).hide(b) still has a
        // receiver for hide. Both calls must be replaced and no INVOKEVIRTUAL may remain.
        assertTrue(app.contains(String.format(hook, "Show")) && app.contains(String.format(hook, "Hide"))
                && !app.contains("INVOKEVIRTUAL"), app);
    }
}
