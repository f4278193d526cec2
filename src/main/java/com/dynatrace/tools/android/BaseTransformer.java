/*
 * Drives one build-artifact transformation. Subclasses supply, for their input type T, the
 * configuration, the class path, output cleanup, the flavor and artifact handling. The public
 * transform resolves the configuration and treats a missing or disabled one as no instrumentation.
 * The protected overload then clears outputs for non-incremental builds. It hands the input either
 * to a non-instrumenting build handler or to one backed by an instrumentor built from the
 * configuration and a class loader over the project's class path.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.ClassLoaderClassResolver;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.classpath.ClassPathAnalyzer;
import com.dynatrace.tools.android.transformation.BuildHandler;
import com.dynatrace.tools.android.transformation.InstrumentedBuild;
import com.dynatrace.tools.android.transformation.NonInstrumentedBuild;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTransformer<T> {

  /**
   * Fixed values that are passed to InstrumentorConfigurator below instead of values read from
   * Gradle properties.
   */
  private static final int DEFAULT_EVENT_THROTTLING_LIMIT = 1000;
  private static final int DEFAULT_SYNC_IMAGE_KB_THRESHOLD = 100;
  private static final boolean DEFAULT_OFFLINE_RECOVERY = false;

  private static final Logger logger = LoggerFactory.getLogger("BaseTransformer");

  protected abstract Configuration determineConfiguration(T input);

  protected abstract void deleteOutputFiles(T input) throws IOException;

  protected abstract Supplier<URL[]> getClassPathGenerator(T input);

  protected abstract BuildArtifactTransformer<T> generateBuildArtifactTransformer(
      BuildHandler buildHandler, boolean isIncremental);

  protected abstract InstrumentationFlavor getInstrumentationFlavor(T input);

  public void transform(T transformData, boolean isIncremental)
      throws InstrumentationException, IOException {
    // A null configuration is allowed and takes the same non-instrumented path as a disabled one.
    Configuration configuration = determineConfiguration(transformData);
    if (configuration != null) {
      logger.debug("{}", configuration);
      if (!configuration.isEnabled()) {
        logger.debug("Instrumentation is disabled");
        // Setting the configuration to null makes the overload below skip instrumentation
        // entirely.
        configuration = null;
      }
    }
    String txtIncremental = isIncremental ? "incremental" : "non-incremental";
    logger.debug("Start " + txtIncremental + " transformation");
    transform(transformData, isIncremental, configuration);
  }

  protected void transform(
      T transformData, boolean isIncremental, Configuration configuration)
      throws InstrumentationException, IOException {

    // delete all files for non incremental build
    if (!isIncremental) {
      // The deletion runs before either path, so a non-incremental build starts from empty outputs
      // whether or not instrumentation is enabled.
      logger.debug("Delete all files for non-incremental build");
      deleteOutputFiles(transformData);
    }

    if (configuration == null) {
      generateBuildArtifactTransformer(new NonInstrumentedBuild(), isIncremental)
          .handleTransformation(transformData);
    } else {
      Supplier<URL[]> classPath = getClassPathGenerator(transformData);
      // The null parent limits the loader to the given URLs plus the bootstrap classes, so the
      // plugin's own classes do not show up in class lookups. Try-with-resources closes the loader
      // once handleTransformation returns, so every lookup through the resolver must finish inside
      // this block.
      try (URLClassLoader classLoader = URLClassLoader.newInstance(classPath.get(), null)) {
        logger.debug("classLoader content " + Arrays.toString(classLoader.getURLs()));
        // The class path is verified before the instrumentor is set up, and the session replay
        // flag is passed along.
        new ClassPathAnalyzer(classLoader)
            .verifyClassPath(configuration.getSessionReplay().isEnabled());

        ExcludeOptions excludeOptions = configuration.getExclude();
        ExclusionManager exclusionManager =
            new ExclusionManager(
                excludeOptions.getClassLevelFilter(), excludeOptions.getMethodLevelFilter());

        logger.debug("Setup instrumentor using configuration {}", configuration);

        final Instrumentor instrumentor;
        try {
          // Any exception raised while configuring the instrumentor is wrapped in an
          // InstrumentationException that keeps the original as its cause.
          instrumentor =
              new InstrumentorConfigurator(
                      configuration,
                      getInstrumentationFlavor(transformData),
                      DEFAULT_EVENT_THROTTLING_LIMIT,
                      false,
                      DEFAULT_SYNC_IMAGE_KB_THRESHOLD,
                      DEFAULT_OFFLINE_RECOVERY)
                  .generateVariantSpecificInstrumentor(
                      new ClassLoaderClassResolver(classLoader), exclusionManager);
        } catch (Exception e) {
          throw new InstrumentationException(
              "Unable to instantiate instrumentor. Please open a support ticket", e);
        }
        generateBuildArtifactTransformer(new InstrumentedBuild(instrumentor), isIncremental)
            .handleTransformation(transformData);
      }
    }
  }
}
