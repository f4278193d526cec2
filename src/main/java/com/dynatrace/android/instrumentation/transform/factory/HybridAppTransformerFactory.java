/*
 * Builds an instruction-level sub-transformer for WebView call sites. It makes three sensors, one
 * per WebView method, that all share the same setupWebView hook, and they differ only in the call
 * they match. The method-sensor list is empty, so no method body is rewritten as a whole.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up the app's WebViews for hybrid monitoring: before a WebView hands out its settings or
 * loads a page, the WebView is passed to the agent:
 *      Callback.setupWebView(webView); webView.loadUrl(url);
 */
public class HybridAppTransformerFactory implements TransformerFactory {

    /**
     * Dotted name: it is resolved to a ClassInfo for matching and converted to slash form for the
     * bytecode owner of both instructions.
     */
    private static final String WEB_VIEW = "android.webkit.WebView";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        // Because getSettings is hooked too, the WebView reaches the agent before the app can
        // touch its settings, not only before a page loads.
        instructionSensors.add(generateSetupSensor(classResolver, "getSettings", "()Landroid/webkit/WebSettings;"));
        instructionSensors.add(generateSetupSensor(classResolver, "loadUrl", "(Ljava/lang/String;)V"));
        // Each loadUrl overload gets its own sensor, keyed by its full descriptor.
        instructionSensors.add(generateSetupSensor(classResolver, "loadUrl", "(Ljava/lang/String;Ljava/util/Map;)V"));

        // The second argument carries the sensors built above, and the method-sensor list is left
        // empty.
        return new DefaultSubTransformer("HybridAppTransformer", instructionSensors, new ArrayList<>(), classResolver);
    }

    /**
     * The original call stays; only the WebView, not the call's arguments, reaches the hook.
     */
    private SensorGroup<InstructionSensor> generateSetupSensor(ClassResolver classResolver, String name, String desc) {
        return new SensorGroupImpl<>(
                classResolver.resolveClass(WEB_VIEW),
                new InsertBeforeInstructionSensor(
                        MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(WEB_VIEW), name, desc),
                        MethodInstruction.createStaticMethodInstruction(
                                Utils.dotToSlash(Constants.CALLBACK_DYNATRACE),
                                "setupWebView",
                                "(Landroid/webkit/WebView;)V")));
    }
}
