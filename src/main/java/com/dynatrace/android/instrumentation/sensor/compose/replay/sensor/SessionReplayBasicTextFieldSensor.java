/*
 * Configures its superclass with one Compose function to find, by class, name and exact
 * descriptor, and with a call inserted at its start.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay.sensor;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;

/**
 * Hooks the BasicTextField overload that takes a TextFieldState (androidx.compose.foundation.text.
 * input), which does not go through the older text field state the other text field sensors hook.
 * At method start the TextFieldState is passed to onBasicTextField of the resolved instrumentor API.
 */
public class SessionReplayBasicTextFieldSensor extends SessionReplaySingleMethodSensor {

    /**
     * Kotlin compiles the top-level functions of BasicTextField.kt into this BasicTextFieldKt
     * class, so the composable is found here as a static method.
     */
    private static final String BASIC_TEXT_FIELD_SOURCE = "androidx.compose.foundation.text.BasicTextFieldKt";
    private static final String BASIC_TEXT_FIELD_FUNCTION_NAME = "BasicTextField";
    /**
     * This must match the compiled overload exactly: the TextFieldState first, then the other
     * parameters, then the Composer and the three ints the Compose compiler appends; other
     * BasicTextField overloads have different descriptors.
     */
    private static final String BASIC_TEXT_FIELD_DESCRIPTION = "(Landroidx/compose/foundation/text/input/TextFieldState;Landroidx/compose/ui/Modifier;ZZLandroidx/compose/foundation/text/input/InputTransformation;Landroidx/compose/ui/text/TextStyle;Landroidx/compose/foundation/text/KeyboardOptions;Landroidx/compose/foundation/text/input/KeyboardActionHandler;Landroidx/compose/foundation/text/input/TextFieldLineLimits;Lkotlin/jvm/functions/Function2;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/ui/graphics/Brush;Landroidx/compose/foundation/text/input/OutputTransformation;Landroidx/compose/foundation/text/input/TextFieldDecorator;Landroidx/compose/foundation/ScrollState;Landroidx/compose/runtime/Composer;III)V";
    /**
     * Takes exactly one TextFieldState and returns nothing, so the inserted call pushes no result.
     */
    private static final String ON_BASIC_TEXT_FIELD_DESCRIPTION = "(Landroidx/compose/foundation/text/input/TextFieldState;)V";

    public SessionReplayBasicTextFieldSensor(ClassResolver classResolver) {
        super(classResolver, BASIC_TEXT_FIELD_SOURCE, BASIC_TEXT_FIELD_FUNCTION_NAME, BASIC_TEXT_FIELD_DESCRIPTION, KT_FUNCTION);
    }

    @Override
    protected MethodTransformation createTransformation() {
        // The same descriptor names both the call and the parameters to load, so the two can't
        // fall out of step.
        return callAtStart("onBasicTextField", ON_BASIC_TEXT_FIELD_DESCRIPTION, ParameterInstructionProvider.withAllParameters(ON_BASIC_TEXT_FIELD_DESCRIPTION));
    }
}
