package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.util.Utils;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;

/**
 * The layout sensor for Compose UI 1.10 and later, where the on-positioned callbacks of each
 * LayoutNode are dispatched by androidx.compose.ui.node.OnPositionedDispatcher. At the exit of its
 * private dispatchHierarchy(LayoutNode), the node is passed to dispatchOnPositionedCallbacks of the
 * resolved instrumentor API, as SessionReplayLayoutNodeSensor does for older versions.
 */
public class SessionReplayOnPositionedDispatcherSensor extends SessionReplaySingleMethodSensor {

    private static final String ON_POSITIONED_DISPATCHER_SOURCE = "androidx.compose.ui.node.OnPositionedDispatcher";
    private static final String DISPATCH_HIERARCHY_FUNCTION_NAME = "dispatchHierarchy";
    private static final String DISPATCH_HIERARCHY_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    public SessionReplayOnPositionedDispatcherSensor(ClassResolver classResolver) {
        super(classResolver, ON_POSITIONED_DISPATCHER_SOURCE, DISPATCH_HIERARCHY_FUNCTION_NAME, DISPATCH_HIERARCHY_DESCRIPTION, ACC_PRIVATE | ACC_FINAL);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // The LayoutNode argument is passed where the hook declares LayoutInfo, which LayoutNode
        // implements.
        return new ExitMethodTransformation(
                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash(instrumentorApi), "dispatchOnPositionedCallbacks", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                ParameterInstructionProvider.withAllParameters(DISPATCH_HIERARCHY_DESCRIPTION));
    }
}
