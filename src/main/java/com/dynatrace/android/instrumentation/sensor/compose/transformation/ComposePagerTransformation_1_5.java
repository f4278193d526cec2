package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * From 1.5 the pager takes state (slot 0) and modifier (slot 1) first; the page count moved into
 * the state.
 */
public class ComposePagerTransformation_1_5 extends ComposePagerTransformation {

    public ComposePagerTransformation_1_5(boolean useSemantics) {
        super(useSemantics, "(Landroidx/compose/foundation/pager/PagerState;Landroidx/compose/ui/Modifier;", 0, 1);
    }
}
