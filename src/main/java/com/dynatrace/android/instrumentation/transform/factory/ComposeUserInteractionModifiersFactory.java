/*
 * Builds a sub-transformer with no instruction sensors whose only method sensor is
 * FunctionNameSensor, so call sites stay as they are and only the bodies that sensor matches are
 * rewritten.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.userinteraction.FunctionNameSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Chains a modifier naming the function to the modifiers of every composable function, through
 * FunctionNameSensor.
 */
public class ComposeUserInteractionModifiersFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // The empty list is the instruction-sensor slot, and the resolver is passed through
        // unchanged.
        return new DefaultSubTransformer("ComposeUserInteractionModifiersTransformer", new ArrayList<>(),
                List.of(new FunctionNameSensor()), classResolver);
    }
}
