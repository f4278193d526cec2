package com.dynatrace.tools.android.classpath;

import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.tools.android.InstrumentationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the agent classes the instrumented code calls are on the class path of the build,
 * before any class is instrumented.
 */
public class ClassPathAnalyzer {

    private final ClassLoader classLoader;

    public ClassPathAnalyzer(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * The agent is always needed, the session replay instrumentor API only when session replay is
     * on. The exception names every class that is missing.
     */
    public void verifyClassPath(boolean sessionReplay) throws InstrumentationException {
        List<String> missing = new ArrayList<>();
        checkClass(Constants.DYNATRACE, missing);
        if (sessionReplay) {
            checkClass(Constants.SESSION_REPLAY_INSTRUMENTOR_API, missing);
        }
        if (!missing.isEmpty()) {
            throw new InstrumentationException(
                    "Missing classes on the class path: " + String.join(", ", missing)
                            + ". Make sure the agent dependencies are part of the build.");
        }
    }

    private void checkClass(String className, List<String> missing) {
        // The resource lookup doesn't load the class, so its own dependencies need not be there.
        if (classLoader.getResource(className.replace('.', '/') + ".class") == null) {
            missing.add(className);
        }
    }
}
