/*
 * Checks that with session replay on, a RecyclerView adapter is reported to the agent before its
 * data set change notification.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.junit.jupiter.api.Test;

class SessionReplayTableReloadTransformerFactoryTest {

    @Test
    void reportsTheAdapterBeforeItsDataSetChanges() throws Exception {
        VariantConfiguration c = Classes.configuration();
        c.sessionReplay(o -> o.enabled(true));
        // The adapter's method is final and inherited, so javac compiles the app's call as
        // INVOKEVIRTUAL app/Items.notifyDataSetChanged, with the subclass as owner.
        String app = Classes.text(Classes.instrument(c, Classes.compile(
                "package androidx.recyclerview.widget; public class RecyclerView {"
                        + " public abstract static class Adapter { public final void notifyDataSetChanged() {} } }",
                "package app; public class Items extends androidx.recyclerview.widget.RecyclerView.Adapter {"
                        + " void reload() { notifyDataSetChanged(); } }"
        )).get("app.Items"));

        // The callback takes the adapter typed as RecyclerView$Adapter and must come directly
        // before the original call, which is kept rather than replaced.
        assertTrue(app.matches("(?s).*INVOKESTATIC com/dynatrace/android/internal/api/recyclerview/callback/RecyclerViewCallback"
                + ".onDataSetChanged \\(Landroidx/recyclerview/widget/RecyclerView\\$Adapter;\\)V"
                + "\\s+INVOKEVIRTUAL app/Items.notifyDataSetChanged .*"), app);
    }
}
