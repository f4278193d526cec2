package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Hooks AndroidComposeView.onPostAttach, which newer Compose versions added, with its sensor from
 * AndroidComposeViewSensor: the node goes to UserInteractionsApi.onAttach when onPostAttach ends.
 */
public class ComposeUserInteractionNewMethodsFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        return new DefaultSubTransformer("ComposeUserInteractionNewMethodsTransformer", new ArrayList<>(),
                List.of(ComposeUserInteractionTransformerFactory.androidComposeViewSensors(classResolver, true)), classResolver);
    }
}
