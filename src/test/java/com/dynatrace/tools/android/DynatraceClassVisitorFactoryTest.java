/*
 * Checks the visitor factory the plugin registers with the Android Gradle plugin for a debug
 * variant. registeredFactory configures and evaluates a test app project, captures the debug
 * variant, and locks its ASM visitor registrations to get the factory instance. The test then
 * checks the Gradle property carried in its parameters, the package exclusion in isInstrumentable,
 * and that a visitor it creates adds the click callback.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.GradleProjects.app;
import static com.dynatrace.tools.android.GradleProjects.configuration;
import static com.dynatrace.tools.android.GradleProjects.evaluate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Variant;
import com.android.build.gradle.internal.dsl.InstrumentationImpl;
import com.android.build.gradle.internal.instrumentation.ClassDataImpl;
import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class DynatraceClassVisitorFactoryTest {

    /**
     * Class metadata for com.example.Listener, with the click listener interface and Object as
     * supertypes, used both as the current class and as the only class the context can load.
     */
    private static final ClassData LISTENER = new ClassDataImpl("com.example.Listener", List.of(),
            List.of("android.view.View$OnClickListener"), List.of("java.lang.Object"));

    /** The factory AGP registered for the debug variant of an app whose configuration excludes a package. */
    private static DynatraceClassVisitorFactory registeredFactory(File dir) {
        // Filled by the onVariants callback, so the variant can be read once evaluation has run.
        AtomicReference<Variant> debug = new AtomicReference<>();
        Project app = app(dir, root -> {
            // This value is expected back as the factory's eventThrottlingLimit parameter.
            root.getExtensions().getExtraProperties().set("dynatrace.eventThrottlingLimit", "2000");
            // The exclusion of com.example.skip is what makes isInstrumentable reject the skipped
            // class below.
            configuration(root, "dev", ".*", c -> c.exclude(exclude -> exclude.packages("com.example.skip")));
        });
        AndroidComponentsExtension<?, ?, ?> components = app.getExtensions().getByType(AndroidComponentsExtension.class);
        // The callback is registered before evaluate(app), so it is in place when the debug
        // variant is created.
        components.onVariants(components.selector().withName("debug"), debug::set);
        evaluate(app);
        InstrumentationImpl instrumentation = (InstrumentationImpl) debug.get().getInstrumentation();
        // Locking creates the registered visitor factories and their parameters. The first
        // registered project visitor is taken to be the plugin's factory.
        instrumentation.configureAndLockAsmClassesVisitors(app.getObjects(), Opcodes.ASM9);
        return (DynatraceClassVisitorFactory) instrumentation.getRegisteredProjectClassesVisitors().get(0);
    }

    @Test
    void registeredFactoryGetsGradlePropertiesAndInstrumentsClasses(@TempDir File dir) {
        DynatraceClassVisitorFactory factory = registeredFactory(dir);
        assertEquals(2000, factory.getParameters().get().getEventThrottlingLimit().get());
        byte[] listener = Classes.compile("package com.example; public class Listener implements "
                + "android.view.View.OnClickListener { public void onClick(android.view.View v) {} }")
                .get("com.example.Listener");
        // The context knows only LISTENER; any other class name yields null.
        ClassContext context = new ClassContext() {
            @Override
            public ClassData getCurrentClassData() {
                return LISTENER;
            }

            @Override
            public ClassData loadClassData(String className) {
                return className.equals(LISTENER.getClassName()) ? LISTENER : null;
            }
        };

        assertTrue(factory.isInstrumentable(LISTENER));
        // A class in the excluded package is rejected even though it declares no supertypes.
        assertFalse(factory.isInstrumentable(new ClassDataImpl("com.example.skip.Skipped", List.of(), List.of(), List.of())));
        // Flags 0 keep the writer from computing frames, so it never has to load classes.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(listener).accept(factory.createClassVisitor(context, writer), 0);
        // The visitor must add the agent's onClick callback to the compiled listener.
        assertTrue(Classes.text(writer.toByteArray()).contains("com/dynatrace/android/callback/Callback.onClick"));
    }
}
