/*
 * generateTransformer makes four instruction sensor groups, one for each WebView load signature,
 * through the same helper. Each group pairs the WebView class, resolved through the ClassResolver,
 * with an insert-before sensor for one name and descriptor. All of them point at the same static
 * hook, which takes only the WebView. The groups go into a DefaultSubTransformer with an empty
 * method sensor list. The load calls themselves stay in place and still run after the hook.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates SubTransformer containing InstructionSensors for tracking the WebViews an app shows:
 * before each call that loads content into a WebView (loadUrl, loadData, loadDataWithBaseURL)
 * InstrumentorApi.onWebViewLoad(webView) is inserted.
 */
public class SessionReplayWebViewTransformerFactory implements TransformerFactory {

    /**
     * This is the dotted name. It is turned into android/webkit/WebView for the matched call
     * owner, and it is resolved as given for the group.
     */
    private static final String WEB_VIEW_CLASS = "android.webkit.WebView";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Stays empty: WebView methods themselves are not rewritten, only the calls to them.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        // A MethodInstruction carries one name and one descriptor, so each overload needs its own
        // group. This first group covers the single-URL loadUrl.
        instructionSensors.add(generateWebViewLoadInstructionSensor(classResolver,
                "loadUrl", "(Ljava/lang/String;)V"));
        // This is the second loadUrl overload, which adds a Map argument; it gets its own group
        // because its descriptor differs.
        instructionSensors.add(generateWebViewLoadInstructionSensor(classResolver,
                "loadUrl", "(Ljava/lang/String;Ljava/util/Map;)V"));
        // loadData takes three String arguments.
        instructionSensors.add(generateWebViewLoadInstructionSensor(classResolver,
                "loadData", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"));
        // loadDataWithBaseURL takes five String arguments. Leaving out any of these descriptors
        // would let that overload load content without the hook being called.
        instructionSensors.add(generateWebViewLoadInstructionSensor(classResolver,
                "loadDataWithBaseURL",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"));

        return new DefaultSubTransformer("SessionReplayWebViewTransformer",
                instructionSensors, methodSensors, classResolver);
    }

    /**
     * Inserts a call before each call of the given WebView load method:
     * InstrumentorApi.onWebViewLoad(webView);
     * The load arguments are not passed on, so every load method reports through the same hook.
     */
    private SensorGroup<InstructionSensor> generateWebViewLoadInstructionSensor(ClassResolver classResolver,
                                                                                String name, String descriptor) {
        // Only the owner, name and descriptor of the match change between the four calls. The hook
        // is always onWebViewLoad with a single WebView parameter.
        InsertBeforeInstructionSensor sensor = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(WEB_VIEW_CLASS),
                        name,
                        descriptor
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(Constants.SESSION_REPLAY_INSTRUMENTOR_API),
                        "onWebViewLoad",
                        "(Landroid/webkit/WebView;)V"
                )
        );

        // Every helper call resolves WebView again, so one generateTransformer run asks the
        // resolver four times.
        return new SensorGroupImpl<>(
                classResolver.resolveClass(WEB_VIEW_CLASS),
                new InstructionSensor[]{sensor}
        );
    }
}
