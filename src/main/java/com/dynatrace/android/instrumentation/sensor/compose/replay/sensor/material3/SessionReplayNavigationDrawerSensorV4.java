package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

import static org.objectweb.asm.Opcodes.ALOAD;

/**
 * The ModalNavigationDrawer sensor for Material3 1.4. Instead of wrapping the drawer's lambda, it
 * passes the DrawerState (slot 2) to onDrawerStateChange of the resolved instrumentor API at method
 * start, as the Material drawer sensor does for Material 1.10.
 */
public class SessionReplayNavigationDrawerSensorV4 extends SessionReplayNavigationDrawerSensor {

    public SessionReplayNavigationDrawerSensorV4(ClassResolver classResolver) {
        super(classResolver);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return callAtStart("onDrawerStateChange", "(Landroidx/compose/material3/DrawerState;)V", ParameterInstructionProvider.withCustomParameter(ALOAD, 2));
    }
}
