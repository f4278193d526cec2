/*
 * Checks that once hybrid web view monitoring is on, a WebView is passed to the agent before the
 * app's getSettings call on it.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.junit.jupiter.api.Test;

class HybridAppTransformerFactoryTest {

    @Test
    void passesTheWebViewBeforeItHandsOutItsSettings() throws Exception {
        VariantConfiguration c = Classes.configuration();
        c.hybridWebView(o -> o.enabled(true));
        String app = Classes.text(Classes.instrument(c, Classes.compile(
                "package app; public class Page { void open(android.webkit.WebView web) { web.getSettings(); } }"
        )).get("app.Page"));

        // The WebView in local 1 is duplicated. One copy is consumed by setupWebView and the other
        // stays on the stack as the receiver of the original getSettings call, which must still
        // follow directly.
        assertTrue(app.matches("(?s).*ALOAD 1\\s+DUP\\s+INVOKESTATIC com/dynatrace/android/callback/Callback.setupWebView "
                + "\\(Landroid/webkit/WebView;\\)V\\s+INVOKEVIRTUAL android/webkit/WebView.getSettings .*"), app);
    }
}
