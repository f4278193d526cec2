package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplaySingleMethodSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.material3.ComposeReplayModalNavigationDrawerTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

/**
 * Instruments the ModalNavigationDrawer function of androidx.compose.material3.NavigationDrawerKt
 * with ComposeReplayModalNavigationDrawerTransformation, which wraps the drawer's lambda together
 * with the DrawerState. Used for every Material3 version but 1.4.
 */
public class SessionReplayNavigationDrawerSensor extends SessionReplaySingleMethodSensor {

    private static final String NAVIGATION_DRAWER_SOURCE = "androidx.compose.material3.NavigationDrawerKt";
    /**
     * The dash suffix is the JVM name Kotlin emits for the scrimColor parameter, an inline value
     * class passed as a long.
     */
    private static final String MODAL_NAVIGATION_DRAWER_FUNCTION_NAME = "ModalNavigationDrawer-FHprtrg";
    /**
     * The DrawerState is the third parameter, so it sits in slot 2 of this static method.
     */
    private static final String MODAL_NAVIGATION_DRAWER_DESCRIPTION = "(Lkotlin/jvm/functions/Function2;Landroidx/compose/ui/Modifier;Landroidx/compose/material3/DrawerState;ZJLkotlin/jvm/functions/Function2;Landroidx/compose/runtime/Composer;II)V";

    public SessionReplayNavigationDrawerSensor(ClassResolver classResolver) {
        super(classResolver, NAVIGATION_DRAWER_SOURCE, MODAL_NAVIGATION_DRAWER_FUNCTION_NAME, MODAL_NAVIGATION_DRAWER_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        return new ComposeReplayModalNavigationDrawerTransformation(classResolver);
    }
}
