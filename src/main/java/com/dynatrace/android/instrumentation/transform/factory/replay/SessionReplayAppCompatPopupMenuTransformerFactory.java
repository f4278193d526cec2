/*
 * Connects AppCompat PopupMenu show and dismiss calls to static callbacks in PopupCallback.
 * generateTransformer builds one instruction sensor per call, each grouped under the resolved
 * androidx PopupMenu class. It passes them, with an empty method-sensor list, to a
 * DefaultSubTransformer.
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

public class SessionReplayAppCompatPopupMenuTransformerFactory implements TransformerFactory {
  /**
   * Dotted name used twice: once slash-converted for the call being matched, and once as-is for
   * class resolution.
   */
  private static final String POPUP_MENU_CLASS = "androidx.appcompat.widget.PopupMenu";
  private static final String POPUP_CALLBACK =
      "com.dynatrace.android.internal.api.popup.callback.PopupCallback";

  @Override
  public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
    // Left empty; only instruction sensors are used, but DefaultSubTransformer takes both kinds.
    List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
    List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
    instructionSensors.add(generatePopupMenuShowInstructionSensor(classResolver));
    instructionSensors.add(generatePopupMenuDismissInstructionSensor(classResolver));
    return new DefaultSubTransformer(
        "SessionReplayAppCompatPopupMenuTransformer",
        instructionSensors,
        methodSensors,
        classResolver);
  }

  private SensorGroup<InstructionSensor> generatePopupMenuShowInstructionSensor(
      final ClassResolver classResolver) {
    // Pairs calls to PopupMenu.show()V with onAppCompatPopupMenuShow. That callback takes one
    // PopupMenu, the same type as the receiver of the matched call.
    InsertBeforeInstructionSensor sensorPopupMenuShow =
        new InsertBeforeInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(POPUP_MENU_CLASS), "show", "()V"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(POPUP_CALLBACK),
                "onAppCompatPopupMenuShow",
                "(Landroidx/appcompat/widget/PopupMenu;)V"));
    return new SensorGroupImpl<>(classResolver.resolveClass(POPUP_MENU_CLASS), sensorPopupMenuShow);
  }

  private SensorGroup<InstructionSensor> generatePopupMenuDismissInstructionSensor(
      final ClassResolver classResolver) {
    // Mirrors the show sensor for dismiss()V, using a separate callback so show and dismiss stay
    // distinguishable.
    InsertBeforeInstructionSensor sensorPopupMenuDismiss =
        new InsertBeforeInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(POPUP_MENU_CLASS), "dismiss", "()V"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(POPUP_CALLBACK),
                "onAppCompatPopupMenuDismiss",
                "(Landroidx/appcompat/widget/PopupMenu;)V"));
    return new SensorGroupImpl<>(
        classResolver.resolveClass(POPUP_MENU_CLASS), sensorPopupMenuDismiss);
  }
}
