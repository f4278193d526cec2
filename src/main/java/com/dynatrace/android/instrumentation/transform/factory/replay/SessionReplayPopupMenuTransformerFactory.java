/*
 * Builds a sub-transformer that adds a notification call in app code ahead of matched
 * PopupMenu.show() and PopupMenu.dismiss() call sites and keeps the original call in place.
 * generateTransformer collects two instruction-sensor groups, one per method, and passes them with
 * an empty method-sensor list to DefaultSubTransformer, so only call sites change and no method
 * bodies are rewritten. Both groups are scoped to the class that classResolver resolves for
 * android.widget.PopupMenu. Each hook is a static InstrumentorApi method whose only parameter is
 * the popup menu.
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
 * Creates SubTransformer containing InstructionSensors for tracking PopupMenu lifecycle events:
 * - PopupMenu.show(): Notifies when a popup menu is displayed
 * - PopupMenu.dismiss(): Notifies when a popup menu is dismissed
 */
public class SessionReplayPopupMenuTransformerFactory implements TransformerFactory {

    /**
     * Dotted form: resolveClass takes it as is, while Utils.dotToSlash converts it for the owner
     * of each method instruction.
     */
    private static final String POPUP_MENU_CLASS = "android.widget.PopupMenu";

    /**
     * Owner of the two static hooks, each taking a PopupMenu as its only argument and returning
     * void.
     */
    private static final String INSTRUMENTOR_API = "com.dynatrace.android.internal.api.InstrumentorApi";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Stays empty because this factory only works on call sites.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();

        // Add PopupMenu.show() tracking
        instructionSensors.add(generatePopupMenuShowInstructionSensor(classResolver));

        // Add PopupMenu.dismiss() tracking
        instructionSensors.add(generatePopupMenuDismissInstructionSensor(classResolver));

        return new DefaultSubTransformer("SessionReplayPopupMenuTransformer",
                instructionSensors, methodSensors, classResolver);
    }

    /**
     * Generates InstructionSensor for PopupMenu.show().
     * Inserts a call before each PopupMenu.show() call:
     * InstrumentorApi.onPopupMenuShow(popupMenu);
     */
    private SensorGroup<InstructionSensor> generatePopupMenuShowInstructionSensor(ClassResolver classResolver) {
        // The first instruction selects calls to show with descriptor ()V owned by PopupMenu. The
        // second is the static hook inserted ahead of each such call: its descriptor
        // (Landroid/widget/PopupMenu;)V consumes one popup reference and returns nothing.
        InsertBeforeInstructionSensor sensor = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(POPUP_MENU_CLASS),
                        "show",
                        "()V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(INSTRUMENTOR_API),
                        "onPopupMenuShow",
                        "(Landroid/widget/PopupMenu;)V"
                )
        );

        // resolveClass receives the dotted name, and the class it returns scopes a group that
        // holds just this one sensor.
        return new SensorGroupImpl<>(
                classResolver.resolveClass(POPUP_MENU_CLASS),
                new InstructionSensor[]{sensor}
        );
    }

    /**
     * Generates InstructionSensor for PopupMenu.dismiss().
     * Inserts a call before each PopupMenu.dismiss() call:
     * InstrumentorApi.onPopupMenuDismiss(popupMenu);
     */
    private SensorGroup<InstructionSensor> generatePopupMenuDismissInstructionSensor(ClassResolver classResolver) {
        // Same shape as the show sensor except for the matched name dismiss and the hook
        // onPopupMenuDismiss, so any change to how calls are matched has to be made in both.
        InsertBeforeInstructionSensor sensor = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(
                        Utils.dotToSlash(POPUP_MENU_CLASS),
                        "dismiss",
                        "()V"
                ),
                MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(INSTRUMENTOR_API),
                        "onPopupMenuDismiss",
                        "(Landroid/widget/PopupMenu;)V"
                )
        );

        return new SensorGroupImpl<>(
                classResolver.resolveClass(POPUP_MENU_CLASS),
                new InstructionSensor[]{sensor}
        );
    }
}
