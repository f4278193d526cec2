package com.dynatrace.android.instrumentation.sensor.agent;

import java.util.function.Function;

/**
 * Translates the plugin's InstrumentationFlavor into the name of the matching constant of the
 * agent's InstrumentationFlavor enum. Both enums name their constants alike, so the name is
 * passed on unchanged.
 */
public class InstrumentationFlavorTranslation implements Function<InstrumentationFlavor, String> {

    @Override
    public String apply(InstrumentationFlavor instrumentationFlavor) {
        return instrumentationFlavor.name();
    }
}
