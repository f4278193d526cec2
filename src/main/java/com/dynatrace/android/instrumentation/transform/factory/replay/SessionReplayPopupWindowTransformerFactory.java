/*
 * Builds a sub-transformer that inserts a notification call ahead of app call sites that show or
 * dismiss an android.widget.PopupWindow, without removing the original call. generateTransformer
 * creates four instruction-sensor groups, one per matched name and descriptor, and hands them with
 * an empty method-sensor list to DefaultSubTransformer, so method bodies are never rewritten. All
 * three show overloads feed the same onPopupWindowShow hook, which receives only the popup, so the
 * hook cannot tell which overload ran; dismiss feeds onPopupWindowDismiss. Every group is scoped
 * by the class that classResolver resolves for the popup window name.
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

/**
 * Creates SubTransformer containing InstructionSensors for tracking PopupWindow lifecycle events:
 * - PopupWindow.showAsDropDown(View): Notifies when a popup window is shown
 * - PopupWindow.showAsDropDown(View, int, int): Notifies when a popup window is shown with offsets
 * - PopupWindow.showAtLocation(View, int, int, int): Notifies when a popup window is shown at location
 * - PopupWindow.dismiss(): Notifies when a popup window is dismissed
 */
public class SessionReplayPopupWindowTransformerFactory implements TransformerFactory {

    /**
     * Dotted name, passed as is to resolveClass and through Utils.dotToSlash for
     * method-instruction owners.
     */
    private static final String POPUP_WINDOW_CLASS = "android.widget.PopupWindow";

    /**
     * Owner of the two static hooks, both taking the PopupWindow as their only argument.
     */
    private static final String INSTRUMENTOR_API = "com.dynatrace.android.internal.api.InstrumentorApi";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // The two showAsDropDown overloads share a name and differ only in descriptor, so each one
        // gets a separate entry here.
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();

        // Add PopupWindow.showAsDropDown(View) tracking
        instructionSensors.add(generatePopupWindowShowAsDropDownInstructionSensor(classResolver));

        // Add PopupWindow.showAsDropDown(View, int, int) tracking
        instructionSensors.add(generatePopupWindowShowAsDropDownWithOffsetInstructionSensor(classResolver));

        // Add PopupWindow.showAtLocation(View, int, int, int) tracking
        instructionSensors.add(generatePopupWindowShowAtLocationInstructionSensor(classResolver));

        // Add PopupWindow.dismiss() tracking
        instructionSensors.add(generatePopupWindowDismissInstructionSensor(classResolver));

        // Stays empty because only call sites are changed.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

        // Instruction sensors go in the second argument and the empty method-sensor list in the
        // third, the order the other replay factories also use.
        return new DefaultSubTransformer("SessionReplayPopupWindowTransformer",
                instructionSensors, methodSensors, classResolver);
    }

    /**
     * Generates InstructionSensor for PopupWindow.showAsDropDown(View).
     * Inserts a call before each showAsDropDown(View) call:
     * InstrumentorApi.onPopupWindowShow(popupWindow);
     */
    private SensorGroup<InstructionSensor> generatePopupWindowShowAsDropDownInstructionSensor(ClassResolver classResolver) {
        // Matches showAsDropDown with descriptor (Landroid/view/View;)V. The hook's descriptor
        // (Landroid/widget/PopupWindow;)V takes only the popup, so the anchor view is not passed
        // on.
        InsertBeforeInstructionSensor sensor = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(POPUP_WINDOW_CLASS),
                        "showAsDropDown",
                        "(Landroid/view/View;)V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(INSTRUMENTOR_API),
                        "onPopupWindowShow",
                        "(Landroid/widget/PopupWindow;)V"
                )
        );

        // The group is scoped by the resolved PopupWindow class and holds only this one sensor.
        return new SensorGroupImpl<>(
                classResolver.resolveClass(POPUP_WINDOW_CLASS),
                new InstructionSensor[]{sensor}
        );
    }

    /**
     * Generates InstructionSensor for PopupWindow.showAsDropDown(View, int, int).
     * Inserts a call before each showAsDropDown(View, int, int) call:
     * InstrumentorApi.onPopupWindowShow(popupWindow);
     */
    private SensorGroup<InstructionSensor> generatePopupWindowShowAsDropDownWithOffsetInstructionSensor(ClassResolver classResolver) {
        // The II in (Landroid/view/View;II)V are the x and y offsets. The hook's descriptor has no
        // int parameters, so the offsets are not reported, only the popup window.
        InsertBeforeInstructionSensor sensor = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(POPUP_WINDOW_CLASS),
                        "showAsDropDown",
                        "(Landroid/view/View;II)V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(INSTRUMENTOR_API),
                        "onPopupWindowShow",
                        "(Landroid/widget/PopupWindow;)V"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(POPUP_WINDOW_CLASS),
                new InstructionSensor[]{sensor}
        );
    }

    /**
     * Generates InstructionSensor for PopupWindow.showAtLocation(View, int, int, int).
     * Inserts a call before each showAtLocation(View, int, int, int) call:
     * InstrumentorApi.onPopupWindowShow(popupWindow);
     */
    private SensorGroup<InstructionSensor> generatePopupWindowShowAtLocationInstructionSensor(ClassResolver classResolver) {
        // The descriptor (Landroid/view/View;III)V carries a parent view and three ints for
        // gravity, x and y. As with the drop-down overloads, only the popup reaches
        // onPopupWindowShow, so to the hook all three show paths look alike.
        InsertBeforeInstructionSensor sensor = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(POPUP_WINDOW_CLASS),
                        "showAtLocation",
                        "(Landroid/view/View;III)V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(INSTRUMENTOR_API),
                        "onPopupWindowShow",
                        "(Landroid/widget/PopupWindow;)V"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(POPUP_WINDOW_CLASS),
                new InstructionSensor[]{sensor}
        );
    }

    /**
     * Generates InstructionSensor for PopupWindow.dismiss().
     * Inserts a call before each dismiss() call:
     * InstrumentorApi.onPopupWindowDismiss(popupWindow);
     */
    private SensorGroup<InstructionSensor> generatePopupWindowDismissInstructionSensor(ClassResolver classResolver) {
        // Matches the argument-less dismiss ()V and pairs it with onPopupWindowDismiss, the only
        // hook in this factory other than onPopupWindowShow.
        InsertBeforeInstructionSensor sensor = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(POPUP_WINDOW_CLASS),
                        "dismiss",
                        "()V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(INSTRUMENTOR_API),
                        "onPopupWindowDismiss",
                        "(Landroid/widget/PopupWindow;)V"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(POPUP_WINDOW_CLASS),
                new InstructionSensor[]{sensor}
        );
    }
}
