package com.dynatrace.tools.android;

import java.io.IOException;

/**
 * Walks the build artifacts of one transformation input and hands each class file to the
 * BuildHandler it was created with.
 */
public interface BuildArtifactTransformer<T> {

    void handleTransformation(T input) throws InstrumentationException, IOException;
}
