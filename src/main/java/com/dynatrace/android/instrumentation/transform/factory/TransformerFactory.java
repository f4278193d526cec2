package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.util.Collections;
import java.util.List;

/**
 * Makes one sub-transformer for a build. A factory may name classes that must be instrumented even
 * where a filter excludes them (dotted names), and filters for classes to leave alone.
 */
public interface TransformerFactory {

    SubTransformer generateTransformer(ClassResolver classResolver) throws Exception;

    default List<String> mandatoryClasses() {
        return Collections.emptyList();
    }

    default List<ClassLevelFilter> excludeClassFiles() {
        return Collections.emptyList();
    }
}
