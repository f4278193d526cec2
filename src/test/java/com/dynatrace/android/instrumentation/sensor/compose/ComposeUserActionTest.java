/*
 * Checks which Compose callbacks the default configuration weaves into Compose classes. compose()
 * writes each class with ASM, and the names and descriptors are what the factories match. marker()
 * adds an empty class, and the Compose UI version is read from which of those classes exist.
 * instrument() merges all parts into one map and runs Classes.instrument with
 * Classes.configuration(). code() turns a class into its instruction listing with whitespace
 * collapsed to single spaces, and the tests search that listing for exact sequences of loads and
 * calls, which pins down the argument slots each hook reads.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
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
 * Compose user actions and user interactions through the plugin's own InstrumentorConfigurator.
 * Compose isn't served, so the tests make its classes with the names and descriptors the
 * factories target, and the marker classes of the Compose UI version. All sensors are on by
 * default.
 */
class ComposeUserActionTest {

    /**
     * Start of a descriptor whose first argument is a Modifier.
     */
    private static final String UI = "(Landroidx/compose/ui/Modifier;";
    private static final String COMPOSER = "Landroidx/compose/runtime/Composer;";
    /**
     * The leading space lets this follow an opcode in the collapsed listing, for example "
     * INVOKESPECIAL com/dynatrace/android/compose/".
     */
    private static final String CALLBACK = " com/dynatrace/android/compose/";
    private static final String CLICK = " INVOKESPECIAL" + CALLBACK + "ClickableComposeCallback.<init>";

    @Test
    void clickCheckboxToggleNodesAndPullRefreshOn1_9() throws Exception {
        // The Shadow marker leads to the _1_9 callbacks that the checks below expect.
        Map<String, byte[]> out = instrument(
                marker("androidx.compose.ui.graphics.shadow.Shadow"),
                compose("androidx.compose.foundation.ClickableKt",
                        "clickable-O2vRcR0", UI + "Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;",
                        "clickable-oSLSa3U$default", UI + "ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Landroidx/compose/foundation/interaction/MutableInteractionSource;Lkotlin/jvm/functions/Function0;ILjava/lang/Object;)Landroidx/compose/ui/Modifier;",
                        "combinedClickable-hoGz1lA$default", UI + "ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Lkotlin/jvm/functions/Function0;ILjava/lang/Object;)Landroidx/compose/ui/Modifier;"),
                compose("androidx.compose.material.CheckboxKt", "Checkbox",
                        "(ZLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/CheckboxColors;" + COMPOSER + "II)V"),
                compose("androidx.compose.foundation.selection.ToggleableKt", "toggleable-O2vRcR0",
                        UI + "ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function1;)Landroidx/compose/ui/Modifier;"),
                compose("androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat", "performActionHelper", "(IILandroid/os/Bundle;)Z"),
                compose("androidx.compose.foundation.AbstractClickableNode", "onPointerEvent-H0pRuoY",
                        "(Landroidx/compose/ui/input/pointer/PointerEvent;Landroidx/compose/ui/input/pointer/PointerEventPass;J)V"),
                compose("androidx.compose.material.pullrefresh.PullRefreshStateKt", "rememberPullRefreshState-UuyPYSY",
                        "(ZLkotlin/jvm/functions/Function0;FF" + COMPOSER + "II)Landroidx/compose/material/pullrefresh/PullRefreshState;"),
                compose("com.dynatrace.android.agent.conf.ComposeDependencyChecker", "hasComposeDependency", "()Z"));

        String click = code(out, "androidx.compose.foundation.ClickableKt");
        // For clickable-O2vRcR0, a static method, the slots are Modifier 0,
        // MutableInteractionSource 1, Indication 2, boolean 3, String 4, Role 5 and Function0 6.
        // The callback therefore gets onClick, label and role.
        assertTrue(click.contains("ALOAD 6 ALOAD 4 ALOAD 5" + CLICK), click);
        // For the $default variant, Function0 sits in slot 5, the String in slot 2 and the Role in
        // slot 3.
        assertTrue(click.contains("ALOAD 5 ALOAD 2 ALOAD 3" + CLICK), click);
        // combinedClickable: onClick, then onLongClick unless it is null
        assertTrue(click.contains("ALOAD 9 ALOAD 2 ALOAD 3" + CLICK), click);
        // The Function0 in slot 5 is guarded by IFNULL, and its callback takes the String in slot
        // 4 and the Role in slot 3.
        assertTrue(click.contains("ALOAD 5 IFNULL L0 NEW" + CALLBACK + "ClickableComposeCallback DUP ALOAD 5 ALOAD 4 ALOAD 3" + CLICK), click);
        // Checkbox slots are checked boolean 0 and Function1 1, so the callback gets
        // onCheckedChange and then checked.
        assertTrue(code(out, "androidx.compose.material.CheckboxKt")
                .contains("ALOAD 1 ILOAD 0 INVOKESPECIAL" + CALLBACK + "CheckBoxComposeCallback_1_9.<init>"));
        assertTrue(code(out, "androidx.compose.foundation.selection.ToggleableKt").contains(CALLBACK + "ToggleableComposeCallback_1_7.<init>"));
        // The class name does not end with Kt, so compose() made performActionHelper an instance
        // method. Slot 0 is this, and slots 1 and 2 are its two ints.
        assertTrue(code(out, "androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat")
                .contains("ALOAD 0 ILOAD 1 ILOAD 2 INVOKESTATIC" + CALLBACK + "AccessibilityComposeCallback_1_9.onPerformAction"));
        // onPointerEvent is an instance method, and this is passed as a Modifier$Node together
        // with the event and the pass. The hook is the _1_5 one even with the 1.9 marker.
        assertTrue(code(out, "androidx.compose.foundation.AbstractClickableNode")
                .contains("ALOAD 0 ALOAD 1 ALOAD 2 INVOKESTATIC" + CALLBACK + "PointerEventComposeCallback_1_5.onPointerEvent (Landroidx/compose/ui/Modifier$Node;"));
        // The Function0 argument in slot 1 is wrapped in the callback and stored back into slot 1,
        // so the rest of the method sees the wrapper.
        assertTrue(code(out, "androidx.compose.material.pullrefresh.PullRefreshStateKt")
                .contains("ALOAD 1 INVOKESPECIAL" + CALLBACK + "PullRefreshComposeCallback.<init> (Lkotlin/jvm/functions/Function0;)V ASTORE 1"));
        // the agent's checker is excluded by package, yet instrumented: it now answers true
        assertEquals(true, Classes.load(out, "com.dynatrace.android.agent.conf.ComposeDependencyChecker")
                .getMethod("hasComposeDependency").invoke(null));
    }

    @Test
    void pagerAndPagerStateOn1_5() throws Exception {
        // With this marker, ComposeUi.getVersion returns V1_5, as InstrumentorTest expects.
        Map<String, byte[]> out = instrument(
                marker("androidx.compose.ui.semantics.EmptySemanticsModifier"),
                compose("androidx.compose.foundation.pager.PagerKt", "HorizontalPager-xYaah8o",
                        "(Landroidx/compose/foundation/pager/PagerState;Landroidx/compose/ui/Modifier;" + COMPOSER + "II)V"),
                compose("androidx.compose.foundation.pager.PagerState", "scroll",
                        "(Landroidx/compose/foundation/MutatePriority;Lkotlin/jvm/functions/Function2;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;"));

        // The pager hook comes right after the endDefaults call that compose() emits. It gets the
        // PagerState in slot 0, the Modifier in slot 1 and the constant 1. "(itf)" is the
        // printer's mark for an interface call.
        assertTrue(code(out, "androidx.compose.foundation.pager.PagerKt").contains(
                "endDefaults ()V (itf) ALOAD 0 ALOAD 1 ICONST_1 INVOKESTATIC" + CALLBACK + "PagerComposeCallback.onPager"));
        // scroll is an instance method: this and the MutatePriority in slot 1 are passed.
        assertTrue(code(out, "androidx.compose.foundation.pager.PagerState").contains(
                "ALOAD 0 ALOAD 1 INVOKESTATIC" + CALLBACK + "PagerStateComposeCallback.onScroll"));
    }

    @Test
    void composeViewNodesAndFunctionNames() throws Exception {
        String layout = "(Landroidx/compose/ui/node/LayoutNode;)V";
        // No marker is added. Greeting is in com.example, so compose() gives it the @Composable
        // annotation.
        Map<String, byte[]> out = instrument(
                compose("androidx.compose.ui.platform.AndroidComposeView", "onAttach", layout, "onPostAttach", layout, "onDetach", layout),
                compose("com.example.ScreenKt", "Greeting", UI + COMPOSER + "I)V"));

        // each method hooked once, though two factories share the view's sensors
        String view = code(out, "androidx.compose.ui.platform.AndroidComposeView");
        // With -1, split keeps trailing empty parts, so the number of parts minus one counts
        // matches. The trailing space keeps a longer name that starts with onAttach from counting.
        // Two onAttach calls and one onDetach call are expected.
        assertEquals(2, view.split("UserInteractionsApi.onAttach ", -1).length - 1, view);
        assertEquals(1, view.split("UserInteractionsApi.onDetach ", -1).length - 1, view);
        String screen = code(out, "com.example.ScreenKt");
        // The Composable function gets a DTFunctionNameModifier built with its own name.
        assertTrue(screen.contains("NEW com/dynatrace/agent/compose/userinteraction/sensor/DTFunctionNameModifier DUP LDC \"Greeting\""), screen);
    }

    @SafeVarargs
    private static Map<String, byte[]> instrument(Map<String, byte[]>... parts) throws Exception {
        // Parts are merged in order. A later part with the same class name replaces an earlier
        // one.
        Map<String, byte[]> classes = new LinkedHashMap<>();
        for (Map<String, byte[]> part : parts) {
            classes.putAll(part);
        }
        return Classes.instrument(Classes.configuration(), classes);
    }

    /**
     * Collapsing whitespace lets a multi-line listing match one-space strings such as "ALOAD 6
     * ALOAD 4".
     */
    private static String code(Map<String, byte[]> classes, String name) {
        return Classes.text(classes.get(name)).replaceAll("\\s+", " ");
    }

    /**
     * Only the presence of the class matters for version detection, so it is empty and extends
     * Object.
     */
    private static Map<String, byte[]> marker(String name) {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        classes.put(name, Classes.emptyClass(name, "java.lang.Object"));
        return classes;
    }

    /**
     * Adds a class with the given methods (name, descriptor pairs): static in ...Kt classes and the
     * checker, @Composable in com.example. A method taking a Composer calls endDefaults. Class
     * version 50, so the instrumented classes get no frames, which would need Compose's types.
     */
    private static Map<String, byte[]> compose(String className, String... methods) {
        // COMPUTE_MAXS fills in stack and local sizes but writes no stack map frames.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_6, ACC_PUBLIC, className.replace('.', '/'), null, "java/lang/Object", null);
        // Classes named ...Kt and ComposeDependencyChecker get static methods. All other classes
        // get instance methods, which shifts every argument one slot up for this.
        boolean isStatic = className.endsWith("Kt") || className.endsWith("Checker");
        // methods holds name and descriptor pairs, so i steps by two.
        for (int i = 0; i < methods.length; i += 2) {
            MethodVisitor method = writer.visitMethod(isStatic ? ACC_PUBLIC | ACC_STATIC : ACC_PUBLIC, methods[i], methods[i + 1], null, null);
            if (className.startsWith("com.example")) {
                // false makes the annotation invisible at runtime. It is only written into the
                // class file for the transformer to read.
                method.visitAnnotation("Landroidx/compose/runtime/Composable;", false);
            }
            method.visitCode();
            if (methods[i + 1].contains(COMPOSER)) {
                // The receiver is null. The call exists only as the endDefaults instruction that
                // the factories look for.
                method.visitInsn(Opcodes.ACONST_NULL);
                method.visitMethodInsn(Opcodes.INVOKEINTERFACE, "androidx/compose/runtime/Composer", "endDefaults", "()V", true);
            }
            // The body returns a default value: null for object results, 0 otherwise.
            // hasComposeDependency therefore returns false until it is instrumented.
            Type result = Type.getReturnType(methods[i + 1]);
            if (result.getSort() != Type.VOID) {
                method.visitInsn(result.getSort() == Type.OBJECT ? Opcodes.ACONST_NULL : Opcodes.ICONST_0);
            }
            // getOpcode maps IRETURN to the matching return for the type, such as ARETURN for
            // objects or RETURN for void.
            method.visitInsn(result.getOpcode(Opcodes.IRETURN));
            // Both zeros are replaced by COMPUTE_MAXS when the bytes are written.
            method.visitMaxs(0, 0);
            method.visitEnd();
        }
        writer.visitEnd();
        // The class is wrapped in a one-entry map so it can be passed to instrument() beside the
        // other parts.
        Map<String, byte[]> classes = new LinkedHashMap<>();
        classes.put(className, writer.toByteArray());
        return classes;
    }
}
