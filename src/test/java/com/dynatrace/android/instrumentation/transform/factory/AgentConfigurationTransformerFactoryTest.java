/*
 * Checks that instrumentation rewrites the agent's configuration classes from the variant
 * configuration. AGENT compiles small agent classes whose own bodies return zero or null, so any
 * configured value a test reads must come from the rewritten bytecode. The first test runs the
 * instrumented preset by reflection. The second inspects the factory's disassembly and checks that
 * the factory is left as it was once auto start is turned off.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentConfigurationTransformerFactoryTest {

    /**
     * Prefix for the dotted class names that key the maps from Classes.compile and
     * Classes.instrument, e.g. CONF + "Configuration".
     */
    private static final String CONF = "com.dynatrace.android.agent.conf.";

    /**
     * Compiled once and shared by both tests, and each test instruments it into a new result map.
     * Left as compiled, getMonitoredHttpsDomains divides 1 by getGraceTime(), which is 0, so the
     * ArithmeticException makes it return null. A non-null array can only come from a rewritten
     * body.
     */
    private static final Map<String, byte[]> AGENT = Classes.compile(
            "package com.dynatrace.agent.common; public enum InstrumentationFlavor { PLAIN, FLUTTER }",
            "package com.dynatrace.android.agent.conf; public class ConfigurationPreset { public int getGraceTime() { return 0; }"
                    + " public String[] getMonitoredHttpsDomains() { try { return new String[1 / getGraceTime()]; } catch (ArithmeticException e) { return null; } }"
                    + " public com.dynatrace.agent.common.InstrumentationFlavor getInstrumentationFlavor() { return null; } }",
            "package com.dynatrace.android.agent.conf; public class Configuration {}",
            "package com.dynatrace.android.agent.conf; public class ConfigurationFactory {"
                    + " public static Configuration getAutoStartConfiguration() { try { return new Configuration(); } catch (RuntimeException e) { return null; } } }");

    @Test
    void presetGettersReturnTheConfiguredValues() throws Exception {
        VariantConfiguration c = Classes.configuration();
        // 1234 is the user action timeout that the rewritten getGraceTime is expected to return.
        c.userActions(o -> o.timeout(1234));
        c.hybridWebView(o -> o.httpsDomains("example.org"));
        // Runs the instrumented bytes through Classes.load rather than the classes as compiled, so
        // reflection sees the transformed method bodies.
        Class<?> preset = Classes.load(Classes.instrument(c, AGENT), CONF + "ConfigurationPreset");
        Object instance = preset.getConstructor().newInstance();

        assertEquals(1234, preset.getMethod("getGraceTime").invoke(instance));
        assertArrayEquals(new String[]{"example.org"}, (String[]) preset.getMethod("getMonitoredHttpsDomains").invoke(instance));
        // Compared as text so the test needs no reference to the enum class loaded with the
        // preset; PLAIN is the flavor that Classes.instrument hands to InstrumentorConfigurator.
        assertEquals("PLAIN", String.valueOf(preset.getMethod("getInstrumentationFlavor").invoke(instance)));
    }

    @Test
    void startUpConfigurationIsBuiltOnlyWithAutoStart() throws Exception {
        VariantConfiguration c = Classes.configuration();
        c.autoStart(o -> o.applicationId("app-1"));
        // Only the disassembly is checked, so ConfigurationBuilder, which AGENT does not define,
        // never has to be loaded.
        String factory = Classes.text(Classes.instrument(c, AGENT).get(CONF + "ConfigurationFactory"));
        assertTrue(factory.contains("LDC \"app-1\"")
                && factory.contains("com/dynatrace/android/agent/conf/ConfigurationBuilder.buildConfiguration"), factory);

        // The same configuration object is changed further, so the application id stays set and
        // only the enabled flag differs from the first run.
        c.autoStart(o -> o.enabled(false));
        // With auto start off, the instrumentor must hand back the very input array for the
        // factory, not an equal copy.
        assertSame(AGENT.get(CONF + "ConfigurationFactory"), Classes.instrument(c, AGENT).get(CONF + "ConfigurationFactory"));
    }
}
