/*
 * Checks which Compose session replay sensor rewrites which class, depending on the version marker
 * classes present. cls() writes each target class with ASM and merge() joins the classes into one
 * map. instrument() copies that map, adds the requested markers and runs Classes.instrument with
 * session replay and its Compose part on. Most tests instrument the same map several times with
 * different markers. For each run, they check that the expected class holds the hook, through
 * code(), and that the other classes come back as identical byte arrays, through assertSame.
 */
package com.dynatrace.android.instrumentation.sensor.compose.replay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;

import com.dynatrace.testing.Classes;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The Compose session replay sensors through the plugin's own InstrumentorConfigurator, with
 * session replay and its Compose part on. Compose isn't served, so the tests make its classes with
 * the names and descriptors the sensors target, and the version marker classes. In descriptors,
 * ~ stands for Landroidx/compose/ and ^ for Lkotlin/jvm/functions/Function.
 */
class SessionReplayComposeSensorsTest {

    /**
     * The prefix is extended by each check with the API package, for example
     * "compose14/InstrumentorComposeApi".
     */
    private static final String API = "INVOKESTATIC com/dynatrace/android/internal/api/";
    /**
     * With this marker, the layout test expects the compose17 dispatcher hook and the scroll test
     * expects ScrollableAreaKt to be the class that is rewritten.
     */
    private static final String UI_1_10 = "androidx.compose.ui.graphics.Interpolatable";
    /**
     * With this marker, the drawer hook is the direct one, and the bottom sheet gets the _1_4
     * callback.
     */
    private static final String M3_1_4 = "androidx.compose.material3.AnimatedMeasurePolicy";
    /**
     * Composer plus two ints and a void return. cls() expands the ~.
     */
    private static final String COMPOSABLE = "~runtime/Composer;II)V";

    @Test
    void layoutSensorByComposeUiVersion() throws Exception {
        // Both classes get instance methods, because neither name ends with Kt.
        String node = "androidx.compose.ui.node.LayoutNode";
        String dispatcher = "androidx.compose.ui.node.OnPositionedDispatcher";
        Map<String, byte[]> classes = merge(cls(node, "dispatchOnPositionedCallbacks$ui_release ()V"),
                cls(dispatcher, "dispatchHierarchy (~ui/node/LayoutNode;)V"));

        // With the marker, the dispatcher's hook passes its LayoutNode argument from slot 1, and
        // LayoutNode stays untouched.
        Map<String, byte[]> out = instrument(classes, UI_1_10);
        assertTrue(code(out, dispatcher).contains("ALOAD 1 " + API + "compose17/InstrumentorComposeApi.dispatchOnPositionedCallbacks"));
        assertSame(classes.get(node), out.get(node));

        // The same input map is reused, because instrument() copies it before adding markers.
        // Without a marker, the rewrite moves to LayoutNode's own method and the compose14 API.
        out = instrument(classes);
        assertTrue(code(out, node).contains(API + "compose14/InstrumentorComposeApi.dispatchOnPositionedCallbacks"));
        assertSame(classes.get(dispatcher), out.get(dispatcher));
    }

    @Test
    void scrollSensorByComposeUiVersion() throws Exception {
        // The shared leading parameters are Modifier, ScrollableState and Orientation. They take
        // slots 0 to 2 in the static methods below.
        String scroll = "~ui/Modifier;~foundation/gestures/ScrollableState;~foundation/gestures/Orientation;";
        // Each row holds a marker, the class expected to be rewritten under it, and the API
        // package of its hook. "none" adds no marker.
        String[][] branches = {
                {UI_1_10, "androidx.compose.foundation.ScrollableAreaKt", "compose17"},
                {"androidx.compose.ui.layout.LayoutInfo_androidKt", "androidx.compose.foundation.ScrollingContainerKt", "compose17"},
                {"none", "androidx.compose.foundation.gestures.ScrollableKt", "compose14"}};
        Map<String, byte[]> classes = merge(
                cls(branches[0][1], "scrollableArea (" + scroll + "~foundation/OverscrollEffect;ZZ~foundation/gestures/FlingBehavior;~foundation/interaction/MutableInteractionSource;~foundation/gestures/BringIntoViewSpec;)~ui/Modifier;"),
                cls(branches[1][1], "scrollingContainer (" + scroll + "ZZ~foundation/gestures/FlingBehavior;~foundation/interaction/MutableInteractionSource;Z~foundation/OverscrollEffect;~foundation/gestures/BringIntoViewSpec;)~ui/Modifier;"),
                cls(branches[2][1], "scrollable (" + scroll + "~foundation/OverscrollEffect;ZZ~foundation/gestures/FlingBehavior;~foundation/interaction/MutableInteractionSource;)~ui/Modifier;"));

        // Under each marker, exactly one of the three classes is rewritten, and the other two come
        // back unchanged.
        for (String[] branch : branches) {
            Map<String, byte[]> out = instrument(classes, branch[0]);
            for (String[] other : branches) {
                if (other == branch) {
                    // The Modifier, the state and the orientation are passed from slots 0, 1 and
                    // 2.
                    assertTrue(code(out, other[1]).contains("ALOAD 0 ALOAD 1 ALOAD 2 " + API + branch[2] + "/InstrumentorComposeApi.onScrollable"), branch[1]);
                } else {
                    assertSame(classes.get(other[1]), out.get(other[1]), other[1]);
                }
            }
        }
    }

    @Test
    void textFieldSensorByComposeUiVersion() throws Exception {
        String state = "androidx.compose.foundation.text.TextFieldState";
        String legacy = "androidx.compose.foundation.text.LegacyTextFieldState";
        String basic = "androidx.compose.foundation.text.BasicTextFieldKt";
        // TextFieldState and LegacyTextFieldState share setHasFocus(Z)V. Only the marker decides
        // which one is hooked.
        Map<String, byte[]> classes = merge(cls(state, "setHasFocus (Z)V"), cls(legacy, "setHasFocus (Z)V"),
                cls(basic, "BasicTextField (~foundation/text/input/TextFieldState;~ui/Modifier;ZZ~foundation/text/input/InputTransformation;~ui/text/TextStyle;~foundation/text/KeyboardOptions;~foundation/text/input/KeyboardActionHandler;~foundation/text/input/TextFieldLineLimits;^2;~foundation/interaction/MutableInteractionSource;~ui/graphics/Brush;~foundation/text/input/OutputTransformation;~foundation/text/input/TextFieldDecorator;~foundation/ScrollState;~runtime/Composer;III)V"));
        // ILOAD 1 is the boolean of setHasFocus. The string ends with "compose1", so adding "7" or
        // "5" completes compose17 or compose15.
        String focus = " ILOAD 1 " + API + "compose1";

        // With this marker, the legacy state gets the compose17 focus hook, and BasicTextField
        // gets a hook on its state from slot 0.
        Map<String, byte[]> out = instrument(classes, "androidx.compose.ui.layout.ApproachLayoutModifierNode");
        assertTrue(code(out, legacy).contains(focus + "7/InstrumentorComposeApi.onTextFieldStateFocus"));
        assertSame(classes.get(state), out.get(state));
        assertTrue(code(out, basic).contains("ALOAD 0 " + API + "compose17/InstrumentorComposeApi.onBasicTextField"));

        // With this marker, TextFieldState is hooked through compose15 instead, and the hook
        // follows a call of its getUntransformedText. LegacyTextFieldState is left as it was.
        out = instrument(classes, "androidx.compose.ui.res.ResourceResolutionException");
        assertTrue(code(out, state).contains("INVOKEVIRTUAL " + state.replace('.', '/') + ".getUntransformedText ()Landroidx/compose/ui/text/AnnotatedString;"
                + focus + "5/InstrumentorComposeApi.onTextFieldStateFocus"));
        assertSame(classes.get(legacy), out.get(legacy));
    }

    @Test
    void navigationDrawerSensorByMaterial3Version() throws Exception {
        String drawer = "androidx.compose.material3.NavigationDrawerKt";
        // The third field names a lambda class. cls() creates an instance of it in the body, so
        // the transformation can find that creation. DrawerState sits in slot 2.
        Map<String, byte[]> classes = cls(drawer, "ModalNavigationDrawer-FHprtrg (^2;~ui/Modifier;~material3/DrawerState;ZJ^2;" + COMPOSABLE
                + " androidx/compose/material3/NavigationDrawerKt$ModalNavigationDrawer$2$3$1");
        String wrap = "NEW com/dynatrace/android/internal/api/compose14/callback/material3/WrappingModalNavigationDrawerComposeCallback";

        // With the Material3 marker, the DrawerState in slot 2 goes straight to
        // onDrawerStateChange, and no wrapping callback is created.
        String v14 = code(instrument(classes, M3_1_4), drawer);
        assertTrue(v14.contains("ALOAD 2 " + API + "compose14/InstrumentorComposeApi.onDrawerStateChange (Landroidx/compose/material3/DrawerState;)V"));
        assertFalse(v14.contains(wrap));
        // Without a marker, the wrapping drawer callback is created instead.
        assertTrue(code(instrument(classes), drawer).contains(wrap));
    }

    @Test
    void bottomSheetSensorByMaterial3Version() throws Exception {
        String sheet = "androidx.compose.material3.ModalBottomSheetKt";
        // The two content overloads share this parameter prefix. The second one adds a boolean
        // after it.
        String content = "(~foundation/layout/BoxScope;~animation/core/Animatable;Lkotlinx/coroutines/CoroutineScope;^0;^1;~ui/Modifier;~material3/SheetState;F";
        // The tail ends with the lambda class prefix. Each overload completes it with its own
        // suffix, "6$1" or "7".
        String tail = "~ui/graphics/Shape;JJF^2;^2;^3;~runtime/Composer;III)V androidx/compose/material3/ModalBottomSheetKt$ModalBottomSheetContent$";
        Map<String, byte[]> classes = cls(sheet,
                "ModalBottomSheet-dYc4hso (^0;~ui/Modifier;~material3/SheetState;F~ui/graphics/Shape;JJFJ^2;~foundation/layout/WindowInsets;~material3/ModalBottomSheetProperties;^3;~runtime/Composer;III)V",
                "ModalBottomSheetContent-IQkwcL4 " + content + tail + "6$1",
                "ModalBottomSheetContent-7---e2Q " + content + "Z" + tail + "7");
        String callback = "ALOAD 6 INVOKESPECIAL com/dynatrace/android/internal/api/compose14/callback/material3/WrappingModalBottomSheetComposeCallback";

        // With the AnalogTimePickerState marker, the sheet gets the plain wrapping callback, whose
        // constructor starts with a Function1.
        assertTrue(code(instrument(classes, "androidx.compose.material3.AnalogTimePickerState"), sheet).contains(callback + ".<init> (Lkotlin/jvm/functions/Function1;"));
        // With the Material3 marker, the _1_4 variant is used, whose constructor starts with a
        // Function2.
        assertTrue(code(instrument(classes, M3_1_4), sheet).contains(callback + "_1_4.<init> (Lkotlin/jvm/functions/Function2;"));
        // With no marker, neither callback is used. Instead, the SheetState in slot 2 of
        // ModalBottomSheet goes to onSheetStateChange.
        String other = code(instrument(classes), sheet);
        assertTrue(other.contains("ALOAD 2 " + API + "compose14/InstrumentorComposeApi.onSheetStateChange (Landroidx/compose/material3/SheetState;)V"));
        assertFalse(other.contains(callback));
    }

    @Test
    void lazyListsAndGrids() throws Exception {
        String lazy = "androidx.compose.foundation.lazy.";
        // All three are static. The state sits in slot 1 for LazyList and LazyGrid and in slot 0
        // for LazyStaggeredGrid, which is the slot each hook loads below.
        Map<String, byte[]> out = instrument(merge(
                cls(lazy + "LazyListKt", "LazyList (~ui/Modifier;~foundation/lazy/LazyListState;~foundation/layout/PaddingValues;ZZ~foundation/gestures/FlingBehavior;ZI~ui/Alignment$Horizontal;~foundation/layout/Arrangement$Vertical;~ui/Alignment$Vertical;~foundation/layout/Arrangement$Horizontal;^1;~runtime/Composer;III)V"),
                cls(lazy + "grid.LazyGridKt", "LazyGrid (~ui/Modifier;~foundation/lazy/grid/LazyGridState;~foundation/lazy/grid/LazyGridSlotsProvider;~foundation/layout/PaddingValues;ZZ~foundation/gestures/FlingBehavior;Z~foundation/layout/Arrangement$Vertical;~foundation/layout/Arrangement$Horizontal;^1;~runtime/Composer;III)V"),
                cls(lazy + "staggeredgrid.LazyStaggeredGridKt", "LazyStaggeredGrid-LJWHXA8 (~foundation/lazy/staggeredgrid/LazyStaggeredGridState;~foundation/gestures/Orientation;~foundation/lazy/staggeredgrid/LazyGridStaggeredGridSlotsProvider;~ui/Modifier;~foundation/layout/PaddingValues;Z~foundation/gestures/FlingBehavior;ZFF^1;~runtime/Composer;III)V")));

        String api = API + "compose14/InstrumentorComposeApi.on";
        assertTrue(code(out, lazy + "LazyListKt").contains("ALOAD 1 " + api + "LazyList (Landroidx/compose/foundation/lazy/LazyListState;)V"));
        assertTrue(code(out, lazy + "grid.LazyGridKt").contains("ALOAD 1 " + api + "LazyGrid (Landroidx/compose/foundation/lazy/grid/LazyGridState;)V"));
        assertTrue(code(out, lazy + "staggeredgrid.LazyStaggeredGridKt").contains("ALOAD 0 " + api + "LazyStaggeredGrid (Landroidx/compose/foundation/lazy/staggeredgrid/LazyStaggeredGridState;)V"));
    }

    @Test
    void materialAndMaterial3Controls() throws Exception {
        String m = "androidx.compose.material.";
        String m3 = "androidx.compose.material3.";
        Map<String, byte[]> classes = merge(
                cls(m + "CheckboxKt", "Checkbox (Z^1;~ui/Modifier;Z~foundation/interaction/MutableInteractionSource;~material/CheckboxColors;" + COMPOSABLE + " androidx/compose/material/CheckboxKt$Checkbox$2$1"),
                cls(m + "SwitchKt", "Switch (Z^1;~ui/Modifier;Z~foundation/interaction/MutableInteractionSource;~material/SwitchColors;" + COMPOSABLE),
                cls(m + "RadioButtonKt", "RadioButton (Z^0;~ui/Modifier;Z~foundation/interaction/MutableInteractionSource;~material/RadioButtonColors;" + COMPOSABLE),
                cls(m3 + "CheckboxKt", "Checkbox (Z^1;~ui/Modifier;Z~material3/CheckboxColors;~foundation/interaction/MutableInteractionSource;" + COMPOSABLE + " androidx/compose/material3/CheckboxKt$Checkbox$2$1"),
                cls(m3 + "SwitchKt", "Switch (Z^1;~ui/Modifier;^2;Z~material3/SwitchColors;~foundation/interaction/MutableInteractionSource;" + COMPOSABLE),
                cls(m3 + "RadioButtonKt", "RadioButton (Z^0;~ui/Modifier;Z~material3/RadioButtonColors;~foundation/interaction/MutableInteractionSource;" + COMPOSABLE));
        // The checks complete this name with "0_ComposeCallback" or "1_ComposeCallback".
        String callback = "INVOKESPECIAL com/dynatrace/android/internal/api/compose14/callback/WrappingCheckbox_Function";

        // Without markers, Material and Material3 are expected to be rewritten the same way.
        Map<String, byte[]> out = instrument(classes);
        for (String material : new String[]{m, m3}) {
            // In both Checkbox descriptors, checked is in slot 0, onCheckedChange in slot 1 and
            // the Modifier in slot 2. The callback gets the Modifier and checked.
            assertTrue(code(out, material + "CheckboxKt").contains("ALOAD 2 ILOAD 0 " + callback + "0_ComposeCallback.<init>"), material);
            // The Switch gets a DTCompoundModifier built with the constants 2 and 100.
            assertTrue(code(out, material + "SwitchKt").contains("LDC 2 LDC 100 INVOKESPECIAL com/dynatrace/android/internal/api/compose14/model/DTCompoundModifier.<init>"), material);
            assertTrue(code(out, material + "RadioButtonKt").contains("NEW com/dynatrace/android/internal/api/compose14/model/DTCompoundRadioModifier"), material);
        }
        // Material 1.10 and Material3 1.4 wrap onCheckedChange instead
        out = instrument(classes, "androidx.compose.material.internal.LayoutUtilKt", M3_1_4);
        // With the markers, the callback gets onCheckedChange from slot 1 and the Modifier from
        // slot 2.
        assertTrue(code(out, m + "CheckboxKt").contains("ALOAD 1 ALOAD 2 " + callback + "1_ComposeCallback.<init>"));
        assertTrue(code(out, m3 + "CheckboxKt").contains("ALOAD 1 ALOAD 2 " + callback + "1_ComposeCallback.<init>"));
    }

    @Test
    void toggleableAndSelectable() throws Exception {
        String selection = "androidx.compose.foundation.selection.";
        // The descriptor ends in "^" so that each call can finish it: "1;" gives a Function1 for
        // toggleable, and "0;" gives a Function0 for selectable.
        String desc = " (~ui/Modifier;Z~foundation/interaction/MutableInteractionSource;~foundation/Indication;Z~ui/semantics/Role;^";
        Map<String, byte[]> out = instrument(merge(cls(selection + "ToggleableKt", "toggleable-O2vRcR0" + desc + "1;)~ui/Modifier;"),
                cls(selection + "SelectableKt", "selectable-O2vRcR0" + desc + "0;)~ui/Modifier;")));

        // The Modifier from slot 0 and the boolean from slot 1 are passed to each hook.
        String api = "ALOAD 0 ILOAD 1 " + API + "compose14/InstrumentorComposeApi.on";
        assertTrue(code(out, selection + "ToggleableKt").contains(api + "Toggleable (Landroidx/compose/ui/Modifier;Z)V"));
        assertTrue(code(out, selection + "SelectableKt").contains(api + "Selectable (Landroidx/compose/ui/Modifier;Z)V"));
    }

    /**
     * Instruments the classes with the given version marker classes added; "none" adds none.
     */
    private static Map<String, byte[]> instrument(Map<String, byte[]> classes, String... markers) throws Exception {
        // Markers are added to a copy, so the caller's map can be instrumented again with other
        // markers.
        Map<String, byte[]> all = new LinkedHashMap<>(classes);
        for (String marker : markers) {
            if (!marker.equals("none")) {
                all.put(marker, Classes.emptyClass(marker, "java.lang.Object"));
            }
        }
        var configuration = Classes.configuration();
        // Session replay and its Compose part are turned on here. The Compose replay sensors apply
        // only with both set.
        configuration.sessionReplay(o -> {
            o.enabled(true);
            o.composeEnabled(true);
        });
        return Classes.instrument(configuration, all);
    }

    @SafeVarargs
    private static Map<String, byte[]> merge(Map<String, byte[]>... parts) {
        // Parts are merged in order. A later class with the same name replaces an earlier one.
        Map<String, byte[]> classes = new LinkedHashMap<>();
        for (Map<String, byte[]> part : parts) {
            classes.putAll(part);
        }
        return classes;
    }

    private static String code(Map<String, byte[]> classes, String name) {
        // Collapsing whitespace lets the listing be matched as one-space strings such as "ALOAD 0
        // ALOAD 1".
        return Classes.text(classes.get(name)).replaceAll("\\s+", " ");
    }

    /**
     * A class with the given methods, each "name descriptor [lambda class]": static in ...Kt
     * classes, instance methods otherwise. Each body holds what the replay transformations look
     * for: a call of Composer.endDefaults if the method takes a Composer, Modifier.Companion stored
     * to a fresh local, and the creation of the lambda class if one is given. Class version 50, so
     * the instrumented classes get no frames, which would need Compose's types.
     */
    private static Map<String, byte[]> cls(String className, String... methods) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_6, ACC_PUBLIC, className.replace('.', '/'), null, "java/lang/Object", null);
        // Classes named ...Kt get static methods, so their arguments start at slot 0. Instance
        // methods start at slot 1.
        int access = className.endsWith("Kt") ? ACC_PUBLIC | ACC_STATIC | ACC_FINAL : ACC_PUBLIC | ACC_FINAL;
        for (String method : methods) {
            // Descriptors hold no spaces, so the split yields the name, the descriptor and,
            // optionally, the lambda class.
            String[] parts = method.split(" ");
            // The shorthand is expanded, for example "^2;" to "Lkotlin/jvm/functions/Function2;"
            // and "~ui/Modifier;" to "Landroidx/compose/ui/Modifier;".
            String desc = parts[1].replace("~", "Landroidx/compose/").replace("^", "Lkotlin/jvm/functions/Function");
            MethodVisitor code = writer.visitMethod(access, parts[0], desc, null, null);
            code.visitCode();
            if (desc.contains("Composer;")) {
                code.visitInsn(Opcodes.ACONST_NULL);
                // The receiver is null. The call exists only as the instruction the replay
                // transformations look for.
                code.visitMethodInsn(Opcodes.INVOKEINTERFACE, "androidx/compose/runtime/Composer", "endDefaults", "()V", true);
                code.visitInsn(Opcodes.NOP);
            }
            code.visitFieldInsn(Opcodes.GETSTATIC, "androidx/compose/ui/Modifier", "Companion", "Landroidx/compose/ui/Modifier$Companion;");
            // ASM's argument size counts one slot for this, and the return size sits in the low
            // two bits. For "(Z)V" that is (1 + 1) << 2 = 8, and 8 >> 2 = 2, a slot past every
            // argument.
            code.visitVarInsn(Opcodes.ASTORE, Type.getArgumentsAndReturnSizes(desc) >> 2);
            if (parts.length > 2) {
                // The lambda instance is created and popped, leaving the stack as it was.
                code.visitTypeInsn(Opcodes.NEW, parts[2]);
                code.visitInsn(Opcodes.DUP);
                code.visitMethodInsn(Opcodes.INVOKESPECIAL, parts[2], "<init>", "()V", false);
                code.visitInsn(Opcodes.POP);
            }
            Type result = Type.getReturnType(desc);
            // Every non-void method here returns an object, so null is pushed before the return.
            if (result.getSort() != Type.VOID) {
                code.visitInsn(Opcodes.ACONST_NULL);
            }
            code.visitInsn(result.getOpcode(Opcodes.IRETURN));
            // Both zeros are replaced by COMPUTE_MAXS when the bytes are written.
            code.visitMaxs(0, 0);
            code.visitEnd();
        }
        writer.visitEnd();
        // The class is wrapped in a one-entry map so merge() can combine it with the other
        // classes.
        Map<String, byte[]> classes = new LinkedHashMap<>();
        classes.put(className, writer.toByteArray());
        return classes;
    }
}
