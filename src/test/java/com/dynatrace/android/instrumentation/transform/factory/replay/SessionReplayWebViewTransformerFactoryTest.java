/*
 * Checks that with session replay on, a WebView is reported to the agent before the app's loadUrl
 * call.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.junit.jupiter.api.Test;

class SessionReplayWebViewTransformerFactoryTest {

    @Test
    void reportsTheWebViewBeforeItLoads() throws Exception {
        VariantConfiguration c = Classes.configuration();
        c.sessionReplay(o -> o.enabled(true));
        String app = Classes.text(Classes.instrument(c, Classes.compile(
                "package app; public class Page { void open(android.webkit.WebView web) { web.loadUrl(\"https://a\"); } }"
        )).get("app.Page"));

        // The hook only has to come somewhere before loadUrl, and the original loadUrl call must
        // still be there.
        assertTrue(app.matches("(?s).*INVOKESTATIC com/dynatrace/android/internal/api/InstrumentorApi.onWebViewLoad "
                + "\\(Landroid/webkit/WebView;\\)V.*INVOKEVIRTUAL android/webkit/WebView.loadUrl .*"), app);
    }
}
