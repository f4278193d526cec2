/*
 * Tests the Instrumentor from end to end on small classes compiled from Java source by
 * Classes.compile. Each test feeds the class map to instrument(), which builds an Instrumentor
 * whose class resolver reads that same map and applies the given transformer factories. The test
 * then checks the rewritten bytecode as text, or runs it. verifyAndLoad is the shared check: it
 * loads and initializes a class from the output map, then runs ASM's CheckClassAdapter over its
 * bytes, so a fault found by either the JVM or ASM fails the test. When an input class comes back
 * as the same byte array, it was not rewritten.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.ExitMethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayDialogTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayNewSecondaryServiceTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayPopupWindowTransformerFactory;
import com.dynatrace.testing.Classes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.util.CheckClassAdapter;

class InstrumentorTest {

    /**
     * A fresh Instrumentor is built per call. Because the resolver is made from the input map, a
     * class compiled in the test, such as MyDialog, resolves with its declared supertypes while
     * the transformers run. The result maps binary class names to bytes.
     */
    private static Map<String, byte[]> instrument(Map<String, byte[]> classes, TransformerFactory... factories) throws Exception {
        return Classes.instrument(new Instrumentor.Builder().setClassResolver(Classes.resolver(classes))
                .addTransformerFactories(factories).build(), classes);
    }

    /** Loads and initializes the class (so the JVM verifies it), after ASM's verifier found no fault in it. */
    private static Class<?> verifyAndLoad(Map<String, byte[]> classes, String name) throws Exception {
        // The class is loaded and initialized first, so JVM verification and static initializers
        // run before ASM's check. Its loader is reused below so that ASM can resolve the types the
        // class refers to.
        Class<?> loaded = Class.forName(name, true, Classes.load(classes, name).getClassLoader());
        StringWriter faults = new StringWriter();
        // The final false keeps ASM from dumping the bytecode. Only verification faults are
        // written to the StringWriter.
        CheckClassAdapter.verify(new ClassReader(classes.get(name)), loaded.getClassLoader(), false, new PrintWriter(faults));
        // Any text printed by CheckClassAdapter means a fault, so only an empty string passes.
        assertEquals("", faults.toString());
        return loaded;
    }

    @Test
    void excludedPackagesStayAsTheyAreButMandatoryClassesAreRewritten() throws Exception {
        // Both Screen classes share this body and differ only by package, so any difference in the
        // output comes from the package alone.
        String screen = " { void open(android.app.Dialog d) { d.show(); } }";
        // In source, isNewSecondaryServiceEnabled returns false, so the assertion below that it
        // returns true shows that the method body was replaced.
        Map<String, byte[]> classes = Classes.compile(
                "package app; public class Screen" + screen,
                "package com.google.firebase.perf; public class Screen" + screen,
                "package com.dynatrace.android.agent.conf; public class ConfigurationFactory {"
                        + " public static boolean isNewSecondaryServiceEnabled() { return false; } }");
        Map<String, byte[]> out = instrument(classes,
                new SessionReplayDialogTransformerFactory(), new SessionReplayNewSecondaryServiceTransformerFactory());

        // The Screen in the app package gets the onDialogShow hook around d.show().
        assertTrue(Classes.text(out.get("app.Screen")).contains("InstrumentorApi.onDialogShow"));
        // The class in the excluded package comes back as the identical byte array, which means it
        // was not rewritten at all.
        assertSame(classes.get("com.google.firebase.perf.Screen"), out.get("com.google.firebase.perf.Screen"));
        // ConfigurationFactory sits in the agent's own package, yet it is rewritten. It must still
        // load, initialize and pass ASM's check.
        Class<?> factory = verifyAndLoad(out, "com.dynatrace.android.agent.conf.ConfigurationFactory");
        assertEquals(true, factory.getMethod("isNewSecondaryServiceEnabled").invoke(null));
    }

    @Test
    void startAndExitHooksRunOnEveryPath() throws Exception {
        // Hooks appends each call to a static list, so the order of the entries shows when each
        // hook ran. Target.work throws for a negative argument and otherwise returns 2 * x.
        Map<String, byte[]> classes = Classes.compile(
                "package app; public class Hooks { public static java.util.List<String> log = new java.util.ArrayList<>();"
                        + " public static void start(Object o, int x) { log.add(\"start \" + x); }"
                        + " public static void exit() { log.add(\"exit\"); }"
                        + " public static void created(Object o) { log.add(\"created\"); } }",
                "package app; public class Target { public Target() { super(); }"
                        + " public int work(int x) { if (x < 0) throw new IllegalArgumentException(); return 2 * x; } }");
        // The descriptor must match Hooks.start(Object, int), because the provider below pushes
        // exactly this and one int.
        MethodInstruction start = MethodInstruction.createStaticMethodInstruction("app/Hooks", "start", "(Ljava/lang/Object;I)V");
        MethodInstruction exit = MethodInstruction.createStaticMethodInstruction("app/Hooks", "exit", "()V");
        MethodInstruction created = MethodInstruction.createStaticMethodInstruction("app/Hooks", "created", "(Ljava/lang/Object;)V");
        // The factory returns a sub-transformer with an empty first list and one sensor group on
        // app.Target, which holds two method sensors. One is on the public work(I)I, with a start
        // hook and an exit hook. The other is on the no-argument constructor, with a start hook
        // that passes this.
        TransformerFactory factory = resolver -> new DefaultSubTransformer("test", new ArrayList<>(),
                Collections.singletonList(new SensorGroupImpl<MethodSensor>(resolver.resolveClass("app.Target"),
                        new MethodSensorImpl(new MethodInfo("work", "(I)I", 1, null, null),
                                new StartMethodTransformation(start, (list, index) -> {
                                    // This pushes this and then the arguments of "(I)V", which
                                    // here is the single int x. The stack then matches start's
                                    // (Object, int) parameters.
                                    ParameterInstructionProvider.withThis().addParameters(list, index);
                                    ParameterInstructionProvider.withAllParameters("(I)V").addParameters(list, index);
                                }),
                                new ExitMethodTransformation(exit, null)),
                        new MethodSensorImpl(new MethodInfo("<init>", "()V", 1, null, null),
                                new StartMethodTransformation(created, ParameterInstructionProvider.withThis())))),
                resolver);

        Class<?> target = verifyAndLoad(instrument(classes, factory), "app.Target");
        // Running the constructor logs "created" before any call to work.
        Object instance = target.getConstructor().newInstance();
        Method work = target.getMethod("work", int.class);
        // 2 * 3 = 6 comes back unchanged, and the log gains "start 3" and then "exit".
        assertEquals(6, work.invoke(instance, 3));
        // The exception still escapes the method. The expected log below shows that the exit hook
        // ran on this throwing path too.
        assertThrows(InvocationTargetException.class, () -> work.invoke(instance, -1));
        @SuppressWarnings("unchecked")
        List<String> log = (List<String>) target.getClassLoader().loadClass("app.Hooks").getField("log").get(null);
        // "created" comes from the constructor, "start 3, exit" from the normal return, and "start
        // -1, exit" from the throw.
        assertEquals(List.of("created", "start 3", "exit", "start -1", "exit"), log);
    }

    @Test
    void callSiteSensorsRewriteCallsOnSubclassesOfTheTarget() throws Exception {
        // pick joins a MyDialog and a Dialog in one frame: the writer must find their common superclass.
        Map<String, byte[]> classes = Classes.compile(
                "package app; public class MyDialog extends android.app.AlertDialog { public MyDialog() { super(null); }"
                        + " public void setOnDismissListener(android.content.DialogInterface.OnDismissListener l) {"
                        + " super.setOnDismissListener(l); } }",
                "package app; public class MyPopup extends android.widget.PopupWindow { }",
                "package app; public class Screen { void open(MyDialog d, MyPopup p, android.view.View v,"
                        + " android.content.DialogInterface.OnDismissListener l) {"
                        + " d.setOnDismissListener(l); d.show(); p.showAsDropDown(v, 1, 2); }"
                        + " void pick(boolean b) { android.app.Dialog d = b ? new MyDialog() : new android.app.Dialog(null); d.show(); } }");
        // Dialog and PopupWindow factories run together. The calls on MyDialog and MyPopup must be
        // matched through their Android superclasses.
        Map<String, byte[]> out = instrument(classes,
                new SessionReplayDialogTransformerFactory(), new SessionReplayPopupWindowTransformerFactory());

        // A call through super stays, or the replacement would call the override again.
        assertSame(classes.get("app.MyDialog"), out.get("app.MyDialog"));
        // Classes.text gives the class as a printed instruction listing, which the regular
        // expressions below search.
        String screen = Classes.text(out.get("app.Screen"));
        String api = "INVOKESTATIC com/dynatrace/android/internal/api/InstrumentorApi.";
        // The call of setOnDismissListener on a MyDialog receiver becomes a static API call whose
        // first parameter is android.app.Dialog.
        assertTrue(screen.contains(api + "setOnDismissListener (Landroid/app/Dialog;"), screen);
        // The original virtual call must be gone entirely, not kept beside the static one.
        assertFalse(screen.contains("INVOKEVIRTUAL app/MyDialog.setOnDismissListener"), screen);
        // onDialogShow is called right before the original MyDialog.show, which stays in place.
        assertTrue(screen.matches("(?s).*" + api + "onDialogShow \\(Landroid/app/Dialog;\\)V\\s+INVOKEVIRTUAL app/MyDialog.show .*"), screen);
        // After the popup hook, both int arguments are loaded back from locals right before the
        // original showAsDropDown. So the arguments were stored and then pushed again.
        assertTrue(screen.matches("(?s).*" + api + "onPopupWindowShow .*ILOAD \\d+\\s+ILOAD \\d+\\s+"
                + "INVOKEVIRTUAL app/MyPopup.showAsDropDown \\(Landroid/view/View;II\\)V.*"), screen);
        // Verifying Screen also covers pick, where the branches must be merged into one frame.
        verifyAndLoad(out, "app.Screen");
    }

    @Test
    void mandatoryMethodSensorAddsTheMissingOverride() throws Exception {
        // App declares no onCreate, so the mandatory sensor must create one.
        Map<String, byte[]> out = instrument(Classes.compile("package app; public class App extends android.app.Application { }"),
                new ServiceInitializationTransformerFactory());

        String app = Classes.text(out.get("app.App"));
        // The added public onCreate checks ProcessAnalyzer.isInternalProcess and calls
        // Application.onCreate through INVOKESPECIAL.
        assertTrue(app.matches("(?s).*public onCreate\\(\\)V.*ProcessAnalyzer.isInternalProcess.*"
                + "INVOKESPECIAL android/app/Application.onCreate \\(\\)V.*"), app);
        // The created method must pass both the JVM's and ASM's verification.
        verifyAndLoad(out, "app.App");
    }

    @Test
    void aClassCountsAsPresentOnlyWithAllItsSupertypes() throws Exception {
        // Both markers are present in the map, but v16's superclass app.Missing is not. The
        // expected V1_5 therefore shows that v16's marker did not count.
        String v15 = "androidx.compose.ui.semantics.EmptySemanticsModifier";
        String v16 = "androidx.compose.ui.res.ResourceResolutionException";
        assertEquals(ComposeUiVersion.V1_5, ComposeUi.getVersion(Classes.resolver(Map.of(
                v15, Classes.emptyClass(v15, "java.lang.Object"), v16, Classes.emptyClass(v16, "app.Missing")))));
    }
}
