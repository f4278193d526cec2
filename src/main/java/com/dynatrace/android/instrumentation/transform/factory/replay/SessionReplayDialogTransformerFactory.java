/*
 * Routes dialog calls to InstrumentorApi. Dialog.show gets an onDialogShow callback paired with
 * it. Dialog.setOnDismissListener and the framework AlertDialog.Builder calls show, create and
 * setOnDismissListener are replaced by static InstrumentorApi methods. Each helper returns one
 * sensor group keyed by the resolved Dialog or Builder class, and generateTransformer passes all
 * five, with an empty method-sensor list, to a DefaultSubTransformer.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SessionReplayDialogTransformerFactory implements TransformerFactory {
  private static final String DIALOG_CLASS = "android.app.Dialog";
  /**
   * Binary name of the nested Builder class. dotToSlash yields the internal form, where the $
   * stays as in the descriptors below.
   */
  private static final String NATIVE_ALERT_DIALOG_BUILDER = "android.app.AlertDialog$Builder";
  private static final String INSTRUMENTOR_API = "com.dynatrace.android.internal.api.InstrumentorApi";

  @Override
  public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
    List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

    // Arrays.asList returns a fixed-size list, so adding another sensor later means listing it
    // here rather than calling add on the result.
    List<SensorGroup<InstructionSensor>> instructionSensors =
        Arrays.asList(
            generateDialogShowSensors(classResolver),
            replaceDialogSetOnDismissListener(classResolver),
            replaceNativeBuilderShowSensor(classResolver),
            replaceNativeBuilderCreateSensor(classResolver),
            replaceNativeBuilderSetOnDismissListener(classResolver));

    return new DefaultSubTransformer(
        "SessionReplayDialogTransformer", instructionSensors, methodSensors, classResolver);
  }

  private SensorGroup<InstructionSensor> generateDialogShowSensors(
      final ClassResolver classResolver) {
    // Unlike the other four sensors, this one keeps the original show call and pairs it with
    // onDialogShow, which takes the Dialog as its single argument.
    InsertBeforeInstructionSensor sensorDialogShow =
        new InsertBeforeInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(DIALOG_CLASS), "show", "()V"),
            MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(INSTRUMENTOR_API), "onDialogShow", "(Landroid/app/Dialog;)V"));

    return new SensorGroupImpl<>(classResolver.resolveClass(DIALOG_CLASS), sensorDialogShow);
  }

  private SensorGroup<InstructionSensor> replaceDialogSetOnDismissListener(
      final ClassResolver classResolver) {
    // The static replacement takes the Dialog first and the listener second, the same two values
    // the instance call consumes (receiver, then argument). It also returns void, so the operand
    // stack looks identical after the swap.
    MethodInstruction newInstruction =
        MethodInstruction.createStaticMethodInstruction(
            Utils.dotToSlash(INSTRUMENTOR_API),
            "setOnDismissListener",
            "(Landroid/app/Dialog;Landroid/content/DialogInterface$OnDismissListener;)V");

    return new SensorGroupImpl<>(
        classResolver.resolveClass(DIALOG_CLASS),
        new ReplaceInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(
                Utils.dotToSlash(DIALOG_CLASS),
                "setOnDismissListener",
                "(Landroid/content/DialogInterface$OnDismissListener;)V"),
            newInstruction));
  }

  private SensorGroup<InstructionSensor> replaceNativeBuilderShowSensor(
      final ClassResolver classResolver) {
    // Builder.show() leaves an AlertDialog on the stack. The static replacement consumes the
    // Builder receiver and also returns AlertDialog, so code after the call still finds the dialog
    // it expects.
    return new SensorGroupImpl<>(
        classResolver.resolveClass(NATIVE_ALERT_DIALOG_BUILDER),
        new ReplaceInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(
                Utils.dotToSlash(NATIVE_ALERT_DIALOG_BUILDER), "show", "()Landroid/app/AlertDialog;"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(INSTRUMENTOR_API),
                "onAlertDialogBuilderShow",
                "(Landroid/app/AlertDialog$Builder;)Landroid/app/AlertDialog;")));
  }

  private SensorGroup<InstructionSensor> replaceNativeBuilderCreateSensor(
      final ClassResolver classResolver) {
    // Same shape as show: the Builder goes in and an AlertDialog comes out, letting create be
    // swapped without touching the surrounding bytecode.
    return new SensorGroupImpl<>(
        classResolver.resolveClass(NATIVE_ALERT_DIALOG_BUILDER),
        new ReplaceInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(
                Utils.dotToSlash(NATIVE_ALERT_DIALOG_BUILDER), "create", "()Landroid/app/AlertDialog;"),
            MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash(INSTRUMENTOR_API),
                "onAlertDialogBuilderCreate",
                "(Landroid/app/AlertDialog$Builder;)Landroid/app/AlertDialog;")));
  }

  private SensorGroup<InstructionSensor> replaceNativeBuilderSetOnDismissListener(
      final ClassResolver classResolver) {
    // Returns the Builder, like the original call, so a chain such as
    // builder.setOnDismissListener(l).show() still has a Builder receiver for show after the
    // replacement.
    final MethodInstruction newInstruction =
        MethodInstruction.createStaticMethodInstruction(
            Utils.dotToSlash(INSTRUMENTOR_API),
            "setAlertDialogBuilderOnDismissListener",
            "(Landroid/app/AlertDialog$Builder;Landroid/content/DialogInterface$OnDismissListener;)Landroid/app/AlertDialog$Builder;");

    return new SensorGroupImpl<>(
        classResolver.resolveClass(NATIVE_ALERT_DIALOG_BUILDER),
        new ReplaceInstructionSensor(
            MethodInstruction.createPublicMethodInstruction(
                Utils.dotToSlash(NATIVE_ALERT_DIALOG_BUILDER),
                "setOnDismissListener",
                "(Landroid/content/DialogInterface$OnDismissListener;)Landroid/app/AlertDialog$Builder;"),
            newInstruction));
  }
}
