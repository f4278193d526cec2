/*
 * Maps a configuration string to an InstrumentationFlavor. Null or empty input gives PLAIN, and
 * any other value must name a constant that is in the allow-list, which by default holds FLUTTER,
 * CORDOVA and REACT_NATIVE.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class InstrumentationFlavorParser {

    private static final List<InstrumentationFlavor> VALID_VALUES =
            Arrays.asList(
                    InstrumentationFlavor.FLUTTER,
                    InstrumentationFlavor.CORDOVA,
                    InstrumentationFlavor.REACT_NATIVE);

    private final List<InstrumentationFlavor> validValues;

    public InstrumentationFlavorParser() {
        this(VALID_VALUES);
    }

    public InstrumentationFlavorParser(final List<InstrumentationFlavor> validValues) {
        // The list is kept as given and only consulted with contains.
        this.validValues = validValues;
    }

    public InstrumentationFlavor parse(final String value) throws IllegalArgumentException {
        if (value == null || value.isEmpty()) {
            return InstrumentationFlavor.PLAIN;
        }

        // Upper-casing with Locale.ROOT maps "flutter" to FLUTTER whatever the default locale is;
        // a string that names no constant makes valueOf throw IllegalArgumentException.
        final InstrumentationFlavor instrFlavor =
                InstrumentationFlavor.valueOf(value.toUpperCase(Locale.ROOT));
        // For example, "plain" parses to PLAIN but is rejected here under the default list.
        if (!validValues.contains(instrFlavor)) {
            throw new IllegalArgumentException("value " + instrFlavor + " is not allowed");
        }

        return instrFlavor;
    }
}
