/*
 * Builds the single sub-transformer for session replay on Compose by collecting method sensor
 * groups into one list and handing that list, a fixed name and the class resolver to
 * DefaultSubTransformer. The resolver is passed into most sensors and is also queried once for the
 * Compose UI version and once for the Material3 version. Those versions pick one sensor from each
 * set of alternatives for layout, scrolling, text field state, navigation drawer and modal bottom
 * sheet. Every other sensor is added unconditionally, and the list keeps the order of the add
 * calls below.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay.compose;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.NestedScrollDispatcherSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayBasicTextFieldSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayComposeViewSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayLayoutNodeSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayLazyGridSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayLazyListSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayLazyStaggeredGridSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayLegacyTextFieldStateSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayNavControllerSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayOnPositionedDispatcherSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayScrollableAreaSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayScrollableSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayScrollingContainerSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySelectableSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayTextFieldStateSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayToggleableSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material.SessionReplayCheckboxSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material.SessionReplayDrawerSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material.SessionReplayRadioButtonSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material.SessionReplaySwitchSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplayCheckboxMaterial3Sensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplayModalBottomSheetSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplayModalBottomSheetSensorV3;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplayModalBottomSheetSensorV4;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplayNavigationDrawerSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplayNavigationDrawerSensorV4;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplayRadioButtonMaterial3Sensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplaySwitchMaterial3Sensor;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial3;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial3Version;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

public class SessionReplayComposeTransformerFactory implements TransformerFactory {

  /**
   * Each call creates a new list and new sensor instances, so transformers returned by separate
   * calls share no sensor objects. Exceptions from the version lookups or the sensor constructors
   * are not caught here and propagate to the caller.
   */
  @Override
  public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
    List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
    sensors.add(new SessionReplayComposeViewSensor(classResolver));
    // This is the only sensor here constructed without the class resolver.
    sensors.add(new SessionReplayNavControllerSensor());

    // The version is read once and reused by all three Compose UI checks below, so they all decide
    // from the same value.
    ComposeUiVersion composeUiVersion = ComposeUi.getVersion(classResolver);

    // layout sensor depends on the Compose UI version
    if (composeUiVersion.isLaterOrEqual(ComposeUiVersion.V1_10)) {
      // From V1_10 on, this sensor takes the place of the layout node sensor, so each call adds
      // exactly one of the two.
      sensors.add(new SessionReplayOnPositionedDispatcherSensor(classResolver));
    } else {
      sensors.add(new SessionReplayLayoutNodeSensor(classResolver));
    }

    // scroll sensor depends on the Compose UI version
    if (composeUiVersion.isLaterOrEqual(ComposeUiVersion.V1_10)) {
      sensors.add(new SessionReplayScrollableAreaSensor(classResolver));
    } else if (composeUiVersion.isLaterOrEqual(ComposeUiVersion.V1_8)) {
      sensors.add(new SessionReplayScrollingContainerSensor(classResolver));
    } else {
      sensors.add(new SessionReplayScrollableSensor(classResolver));
    }
    // These four sensors and the basic text field sensor below are added regardless of the
    // version.
    sensors.add(new NestedScrollDispatcherSensor(classResolver));
    sensors.add(new SessionReplayLazyGridSensor(classResolver));
    sensors.add(new SessionReplayLazyListSensor(classResolver));
    sensors.add(new SessionReplayLazyStaggeredGridSensor(classResolver));
    sensors.add(new SessionReplayBasicTextFieldSensor(classResolver));

    // Exactly one text field state sensor is added: the one without Legacy in its name when
    // isPrevious(V1_7) returns true, and the Legacy one otherwise.
    if (composeUiVersion.isPrevious(ComposeUiVersion.V1_7)) {
      sensors.add(new SessionReplayTextFieldStateSensor(classResolver));
    } else {
      sensors.add(new SessionReplayLegacyTextFieldStateSensor(classResolver));
    }

    sensors.add(new SessionReplayDrawerSensor(classResolver));

    // The Material3 version is compared by identity with enum constants, so a versioned sensor is
    // chosen only on an exact match, never for a range of versions.
    ComposeMaterial3Version composeMaterial3Version = ComposeMaterial3.getVersion(classResolver);

    // drawer and bottom sheet sensors depend on the Material3 version
    if (composeMaterial3Version == ComposeMaterial3Version.V1_4) {
      sensors.add(new SessionReplayNavigationDrawerSensorV4(classResolver));
    } else {
      sensors.add(new SessionReplayNavigationDrawerSensor(classResolver));
    }

    // For example, V1_3 gets the V3 bottom sheet sensor but the default drawer sensor, V1_4 gets
    // the V4 sensor for both, and any other value gets the default sensor for both.
    if (composeMaterial3Version == ComposeMaterial3Version.V1_3) {
      sensors.add(new SessionReplayModalBottomSheetSensorV3(classResolver));
    } else if (composeMaterial3Version == ComposeMaterial3Version.V1_4) {
      sensors.add(new SessionReplayModalBottomSheetSensorV4(classResolver));
    } else {
      sensors.add(new SessionReplayModalBottomSheetSensor(classResolver));
    }

    // The Material and Material3 control sensors are added side by side, with no version check.
    sensors.add(new SessionReplayCheckboxSensor(classResolver));
    sensors.add(new SessionReplaySwitchSensor(classResolver));
    sensors.add(new SessionReplayRadioButtonSensor(classResolver));
    sensors.add(new SessionReplayCheckboxMaterial3Sensor(classResolver));
    sensors.add(new SessionReplaySwitchMaterial3Sensor(classResolver));
    sensors.add(new SessionReplayRadioButtonMaterial3Sensor(classResolver));
    sensors.add(new SessionReplayToggleableSensor(classResolver));
    sensors.add(new SessionReplaySelectableSensor(classResolver));

    // The second argument is always a fresh, empty list, and the sensor list is passed exactly as
    // it was built above.
    return new DefaultSubTransformer(
        "SessionReplayComposeTransformerFactory", new ArrayList<>(), sensors, classResolver);
  }
}
