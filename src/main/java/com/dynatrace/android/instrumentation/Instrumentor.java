/*
 * Rewrites compiled classes by running a list of sub-transformers over them, either from raw class
 * bytes or on an ASM ClassNode in place. For bytes the path is: name filter in the exclusion
 * manager, class resolution, a vote by every sub-transformer, parsing into a ClassNode,
 * class-level then method-level transforms, and re-serialisation only when some transformer
 * reports a change. Any read or write failure returns the input array unchanged. The Builder
 * creates sub-transformers from factories and merges their filters and mandatory classes into one
 * exclusion manager, which it sets on the instance after construction.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.PackageExclusionFilter;
import com.dynatrace.android.instrumentation.shared.ResolvingClassWriter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Instrumentor {

    private static final Logger logger = LoggerFactory.getLogger("Instrumentor");

    private final ClassResolver classResolver;
    private final List<SubTransformer> transformers;
    /**
     * Null until Builder.build assigns it after the private constructor runs. Both
     * instrument(String, byte[]) and transform0 dereference it, so an instance built any other way
     * would fail with a NullPointerException.
     */
    private ExclusionManager exclusionManager = null;

    private Instrumentor(
            ClassResolver classResolver,
            List<SubTransformer> transformers
    ) {
        this.classResolver = classResolver;
        this.transformers = transformers;
    }

    /**
     * With an empty transformer list the loop never runs and the class counts as instrumentable,
     * so the answer is true.
     */
    private boolean shouldBeInstrumented(ClassInfo classInfo) {
        boolean instrument = true;
        for (SubTransformer transformer: transformers) {
            // Every sub-transformer is asked, without exiting early
            instrument &= transformer.shouldBeInstrumented(classInfo);
        }

        if(!instrument) {
            logger.debug("Ignore class {}", classInfo.getName());
            return false;
        }
        return true;
    }

    /**
     * Returns either new bytes or the very same array that was passed in. The same array comes
     * back when the name is filtered, the class is not instrumentable, ASM cannot parse it, no
     * transformer changed it, or writing fails.
     */
    public byte[] instrument(String className, byte[] bytes) throws ClassNotFoundException {
        if (exclusionManager.filterClass(className)) {
            return bytes;
        }

        ClassInfo classInfo = classResolver.resolveClass(className);

        if (!shouldBeInstrumented(classInfo)) {
            return bytes;
        }

        ClassNode cn = new ClassNode();

        try {
            ClassReader cr = new ClassReader(bytes);

            // Parsing with flags 0 keeps debug information and existing frames, so line numbers
            // and local variable tables reach the transformers.
            cr.accept(cn, 0);
        } catch(Throwable t) {
            logger.info("skip non readable class {}, {}", className, t.toString());
            return bytes;
        }

        if (!transform0(cn, classInfo)) {
            logger.debug("No modifications for {}", classInfo.getName());
            return bytes;
        }

        try {
            // Maxs are always recomputed. Frames are recomputed only for class version 51 (Java 7)
            // and above, where the JVM verifier requires stack map frames. The cast sits inside
            // the try, so a resolver that is not a ClassLoaderClassResolver ends in the catch
            // below and the original bytes are returned.
            final ClassWriter writer = new ResolvingClassWriter(ClassWriter.COMPUTE_MAXS | (cn.version >= Opcodes.V1_7 ? ClassWriter.COMPUTE_FRAMES : 0), ((ClassLoaderClassResolver) classResolver).getClassLoader());

            cn.accept(writer);

            return writer.toByteArray();

        } catch(Throwable t) {
            logger.info("skip non writeable class {}, {}", className, t.toString());
            return bytes;
        }
    }

    /**
     * In-place variant. It skips the exclusion manager's class-name filter and does no
     * serialisation, so the caller must write out the changed node itself.
     */
    public void instrument(ClassNode classNode) {
        ClassInfo classInfo = classResolver.resolveClass(Utils.slashToDot(classNode.name));

        if (!shouldBeInstrumented(classInfo)) {
            return;
        }

        if (!transform0(classNode, classInfo)) {
            logger.debug("No modifications for {}", classNode.name);
        }

    }

    /**
     * Runs the class-level hooks first, then the method-level hooks for each method. The |=
     * operator does not short-circuit, so every transformer runs even after one has reported a
     * change. The result is true if any call returned true.
     */
    private boolean transform0(ClassNode classNode, ClassInfo classInfo) {
        boolean transformed = false;

        // handle class wise transformations here
        for (SubTransformer transformer: transformers) {
            transformed |= transformer.transformClass(classInfo, classNode, exclusionManager);
        }

        // Iterates over a copy so that transformers can add methods to classNode.methods without a
        // ConcurrentModificationException. Methods added this way are not visited in this pass.
        List<MethodNode> methods = new ArrayList<>(classNode.methods);
        for (MethodNode method: methods) {
            // If the method has no code skip it
            if (method.instructions == null || method.instructions.size() == 0) {
                continue;
            }

            // Check if the method should be filtered
            if (exclusionManager.filterMethod(classNode.name.replaceAll("/", "."), method.name, method.desc)) {
                continue;
            }

            // Makes sure transformers can append local variable entries without a null check of
            // their own.
            if(method.localVariables == null) {
                method.localVariables = new ArrayList<>();
            }

            for (SubTransformer transformer: transformers) {
                transformed |= transformer.transformMethod(classInfo, classNode, method, exclusionManager);
            }
        }
        return transformed;
    }



    /**
     * Defaults: no resolver, so build throws; an empty factory list; and an exclusion manager with
     * two empty lists.
     */
    public static class Builder {
        private static final List<String> EXCLUDE_FIREBASE_PERF = Arrays.asList(
                "com.google.firebase.perf",
                "com.google.android.gms.internal.firebase-perf"
        );

        private ClassResolver classResolver = null;
        private List<TransformerFactory> factories = new ArrayList<>();
        /**
         * build appends filters to whichever manager is held here, including one passed through
         * setExclusionManager. Calling build twice appends the same filters again.
         */
        private ExclusionManager exclusionManager = new ExclusionManager(
                new ArrayList<>(),
                new ArrayList<>()
        );

        public Builder setClassResolver(ClassResolver classResolver) {
            this.classResolver = classResolver;
            return this;
        }

        public Builder setExclusionManager(ExclusionManager exclusionManager) {
            this.exclusionManager = exclusionManager;
            return this;
        }

        public Builder setTransformerFactories(List<TransformerFactory> factories) {
            // Keeps the caller's list itself. addTransformerFactory adds into that same list, so
            // it must be mutable; a list from Arrays.asList would throw
            // UnsupportedOperationException.
            this.factories = factories;
            return this;
        }

        public Builder addTransformerFactory(TransformerFactory factory) {
            this.factories.add(factory);
            return this;
        }

        public Builder addTransformerFactories(TransformerFactory... factories){
            for (TransformerFactory factory : factories) {
                this.addTransformerFactory(factory);
            }
            return this;
        }

        public Instrumentor build() throws Exception {
            if (classResolver == null) {
                throw new IllegalArgumentException("Missing component classResolver");
            }

            // These exclusions are always added: the agent's own packages, and class names ending
            // in package-info or module-info.
            exclusionManager.addClassFileFilter(
                    Arrays.<ClassLevelFilter>asList(
                            new PackageExclusionFilter("com.dynatrace.android"),
                            new PackageExclusionFilter("com.dynatrace.agent"),
                            (className) -> className.endsWith("package-info"),
                            (className) -> className.endsWith("module-info")
                    ));

            exclusionManager.addClassFileFilter(
                    EXCLUDE_FIREBASE_PERF.stream()
                            .map(PackageExclusionFilter::new)
                            .collect(Collectors.toList())
            );

            List<SubTransformer> transformers = new ArrayList<>();
            // A factory whose generateTransformer returns null contributes nothing, neither its
            // mandatory classes nor its class-file filters.
            for (TransformerFactory factory : factories) {
                SubTransformer transformer = factory.generateTransformer(classResolver);
                if (transformer != null) {
                    transformers.add(transformer);
                    exclusionManager.addMandatoryClasses(factory.mandatoryClasses());
                    exclusionManager.addClassFileFilter(factory.excludeClassFiles());
                }
            }

            Instrumentor instrumentor = new Instrumentor(
                    classResolver,
                    transformers
            );

            instrumentor.exclusionManager = exclusionManager;

            return instrumentor;
        }
    }
}
