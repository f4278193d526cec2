/*
 * Checks that with location monitoring on, a LocationListener's onLocationChanged hands the
 * location to the agent before the app's own code runs.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.junit.jupiter.api.Test;

class LocationTransformerFactoryTest {

    @Test
    void handsTheLocationToTheAgentFirst() throws Exception {
        VariantConfiguration c = Classes.configuration();
        // Location monitoring must be switched on here for the callback to be inserted.
        c.locationMonitoring(true);
        String app = Classes.text(Classes.instrument(c, Classes.compile(
                "package app; import android.location.*; public class Where implements LocationListener {"
                        + " public void onLocationChanged(Location l) { l.getLatitude(); } }"
        )).get("app.Where"));

        // ALOAD 1 and the callback must follow the method header directly, so the agent sees the
        // Location before the app's getLatitude call.
        assertTrue(app.matches("(?s).*onLocationChanged\\(Landroid/location/Location;\\)V\\s+ALOAD 1"
                + "\\s+INVOKESTATIC com/dynatrace/android/callback/Callback.onLocationChanged \\(Landroid/location/Location;\\)V"
                + "\\s+.*getLatitude.*"), app);
    }
}
