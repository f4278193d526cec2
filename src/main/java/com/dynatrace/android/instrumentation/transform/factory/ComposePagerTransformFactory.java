/*
 * Builds the sub-transformer for Jetpack Compose pager components, choosing the pager
 * transformation by the Compose UI version that the class resolver reports. The pager-state
 * transformation is added for every version. The list handed to ComposeSubTransformer therefore
 * holds two transformations for a supported version and one otherwise.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposePagerStateTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposePagerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposePagerTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeSubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposePagerTransformFactory implements TransformerFactory {
  private static final Logger logger = LoggerFactory.getLogger("ComposePager");

  /**
   * Passed unchanged to whichever pager transformation is chosen; the pager-state transformation
   * is built without it.
   */
  private final boolean useSemantics;

  public ComposePagerTransformFactory(boolean useSemantics) {
    this.useSemantics = useSemantics;
  }

  @Override
  public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
    ComposeUiVersion composeUiVersion = ComposeUi.getVersion(classResolver);

    List<ComposeTransformation> transformations = new ArrayList<>();
    // V1_4 gets its own transformation, while 1.5 through 1.8 share the _1_5 one. Any other value,
    // for example a version newer than V1_8, gets no pager transformation, only the debug log
    // below.
    if (composeUiVersion == ComposeUiVersion.V1_4) {
      transformations.add(new ComposePagerTransformation(this.useSemantics));
    } else if (composeUiVersion == ComposeUiVersion.V1_5
        || composeUiVersion == ComposeUiVersion.V1_6
        || composeUiVersion == ComposeUiVersion.V1_7
        || composeUiVersion == ComposeUiVersion.V1_8) {
      transformations.add(new ComposePagerTransformation_1_5(this.useSemantics));
    } else {
      logger.debug(
          "Instrumentation for pager UI components is not supported for this Jetpack Compose version");
    }

    // This sits outside the version check, so even an unsupported version still gets pager-state
    // instrumentation and the sub-transformer is never empty.
    transformations.add(new ComposePagerStateTransformation());

    return new ComposeSubTransformer("ComposePagerTransformFactory", transformations);
  }
}
