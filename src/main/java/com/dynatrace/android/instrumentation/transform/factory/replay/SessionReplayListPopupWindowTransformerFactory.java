/*
 * Connects the framework android.widget.ListPopupWindow show and dismiss calls to static
 * InstrumentorApi callbacks. generateTransformer builds one instruction sensor per call, each
 * grouped under the resolved framework class. It passes them, with an empty method-sensor list, to
 * a DefaultSubTransformer.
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
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SessionReplayListPopupWindowTransformerFactory implements TransformerFactory {

  /**
   * The framework class, distinct from the androidx AppCompat ListPopupWindow, whose calls go to
   * PopupCallback instead.
   */
  private static final String LIST_POPUP_WINDOW_CLASS = "android.widget.ListPopupWindow";
  private static final String INSTRUMENTOR_API = "com.dynatrace.android.internal.api.InstrumentorApi";

  @Override
  public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
    // Stays empty because only instruction sensors are used; the constructor still requires the
    // list.
    List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
    List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
    instructionSensors.add(generateListPopupWindowShowInstructionSensor(classResolver));
    instructionSensors.add(generateListPopupWindowDismissInstructionSensor(classResolver));
    return new DefaultSubTransformer(
        "SessionReplayListPopupWindowTransformer",
        instructionSensors,
        methodSensors,
        classResolver);
  }

  private SensorGroup<InstructionSensor> generateListPopupWindowShowInstructionSensor(
      final ClassResolver classResolver) {
    // Pairs calls to show()V with onListPopupWindowShow, whose single ListPopupWindow parameter
    // matches the receiver type of the matched call.
    InsertBeforeInstructionSensor sensorListPopupWindowShow =
        new InsertBeforeInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(LIST_POPUP_WINDOW_CLASS), "show", "()V"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(INSTRUMENTOR_API), "onListPopupWindowShow", "(Landroid/widget/ListPopupWindow;)V"));
    return new SensorGroupImpl<>(
        classResolver.resolveClass(LIST_POPUP_WINDOW_CLASS), sensorListPopupWindowShow);
  }

  private SensorGroup<InstructionSensor> generateListPopupWindowDismissInstructionSensor(
      final ClassResolver classResolver) {
    // Same pairing as for show, for dismiss()V with its own callback, so the two events reach
    // separate entry points.
    InsertBeforeInstructionSensor sensorListPopupWindowDismiss =
        new InsertBeforeInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(LIST_POPUP_WINDOW_CLASS), "dismiss", "()V"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(INSTRUMENTOR_API), "onListPopupWindowDismiss", "(Landroid/widget/ListPopupWindow;)V"));


    // Grouped under the same resolved class as the show sensor, giving two groups that both key on
    // android.widget.ListPopupWindow.
    return new SensorGroupImpl<>(
        classResolver.resolveClass(LIST_POPUP_WINDOW_CLASS), sensorListPopupWindowDismiss);
  }
}
