/*
 * Connects AppCompat ListPopupWindow show and dismiss calls to static callbacks in PopupCallback.
 * generateTransformer builds one instruction sensor for each of the two calls, both grouped under
 * the resolved AppCompat ListPopupWindow class. It hands them, with an empty method-sensor list,
 * to a DefaultSubTransformer.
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

public class SessionReplayAppCompatListPopupWindowTransformerFactory implements TransformerFactory {
  /**
   * The androidx AppCompat class; the framework android.widget.ListPopupWindow is handled by its
   * own factory with InstrumentorApi callbacks.
   */
  private static final String LIST_POPUP_WINDOW_CLASS =
      "androidx.appcompat.widget.ListPopupWindow";
  /**
   * Holder of the static callbacks; the name is converted to slash form before use in the
   * instruction.
   */
  private static final String POPUP_CALLBACK =
      "com.dynatrace.android.internal.api.popup.callback.PopupCallback";

  @Override
  public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
    // No method-level sensors are needed, but the sub-transformer constructor takes both lists, so
    // this one stays empty.
    List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
    List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
    instructionSensors.add(generateListPopupWindowShowInstructionSensor(classResolver));
    instructionSensors.add(generateListPopupWindowDismissInstructionSensor(classResolver));
    return new DefaultSubTransformer(
        "SessionReplayAppCompatListPopupWindowTransformer",
        instructionSensors,
        methodSensors,
        classResolver);
  }

  private SensorGroup<InstructionSensor> generateListPopupWindowShowInstructionSensor(
      final ClassResolver classResolver) {
    // Targets calls to show()V on the AppCompat class. The callback's single parameter is that
    // same class, matching the receiver of the targeted call.
    InsertBeforeInstructionSensor sensorListPopupWindowShow =
        new InsertBeforeInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(LIST_POPUP_WINDOW_CLASS), "show", "()V"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(POPUP_CALLBACK),
                "onAppCompatListPopupWindowShow",
                "(Landroidx/appcompat/widget/ListPopupWindow;)V"));
    return new SensorGroupImpl<>(
        classResolver.resolveClass(LIST_POPUP_WINDOW_CLASS), sensorListPopupWindowShow);
  }

  private SensorGroup<InstructionSensor> generateListPopupWindowDismissInstructionSensor(
      final ClassResolver classResolver) {
    // Same pairing as for show, but for dismiss()V with a separate callback, so the two events
    // reach different entry points.
    InsertBeforeInstructionSensor sensorListPopupWindowDismiss =
        new InsertBeforeInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(LIST_POPUP_WINDOW_CLASS), "dismiss", "()V"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(POPUP_CALLBACK),
                "onAppCompatListPopupWindowDismiss",
                "(Landroidx/appcompat/widget/ListPopupWindow;)V"));
    return new SensorGroupImpl<>(
        classResolver.resolveClass(LIST_POPUP_WINDOW_CLASS), sensorListPopupWindowDismiss);
  }
}
