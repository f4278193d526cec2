/*
 * Compiles Java source strings in memory, runs the resulting class bytes through the plugin's
 * instrumentor, and turns bytes back into disassembly text or loaded classes for assertions.
 * Everything flows through maps from dotted class name to bytes: compile produces them, instrument
 * maps each entry to its transformed bytes, and text or load consume single entries. resolver and
 * write share the step of writing a map to a new temporary directory so that it can go on a class
 * path.
 */
package com.dynatrace.testing;

import com.dynatrace.android.instrumentation.ClassLoaderClassResolver;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.InstrumentorConfigurator;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.gradle.internal.reflect.DirectInstantiator;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * Test data for the instrumentation tests: app classes compiled against android-all, run through
 * the plugin's own InstrumentorConfigurator and Instrumentor. Keys are dotted class names.
 */
public final class Classes {

    /**
     * Group 1 is the optional package and group 2 the first declared class, interface or enum
     * name. For example, "package app; public class Get {" gives "app" and "Get", which become the
     * source path app/Get.
     */
    private static final Pattern NAME = Pattern.compile(
            "(?s)^(?:.*?\\bpackage\\s+([\\w.]+)\\s*;)?.*?\\b(?:class|interface|enum)\\s+(\\w+)");

    private Classes() {}

    /**
     * Same as compileWith with no extra classes on the class path.
     */
    public static Map<String, byte[]> compile(String... javaSources) {
        return compileWith(new LinkedHashMap<>(), javaSources);
    }

    /**
     * Writes extraClasses to a temporary directory that the compiler sees on its class path,
     * compiles every source in memory, and returns the extras followed by the compiled classes. A
     * compiled class replaces an extra with the same name.
     */
    public static Map<String, byte[]> compileWith(Map<String, byte[]> extraClasses, String... javaSources) {
        Path dir = write(extraClasses);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        Map<String, ByteArrayOutputStream> out = new LinkedHashMap<>();
        List<JavaFileObject> units = new ArrayList<>();
        for (String source : javaSources) {
            Matcher m = NAME.matcher(source);
            if (!m.find()) {
                throw new IllegalArgumentException("no class in " + source);
            }
            // javac requires a public class to sit in a file named after it, so the source URI is
            // built from the package path and the type name. A source with no package gives just
            // the name.
            String name = (m.group(1) == null ? "" : m.group(1).replace('.', '/') + "/") + m.group(2);
            units.add(new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            });
        }
        // Every class file javac writes, including nested classes keyed by names with $, is
        // captured in a byte stream keyed by the class name javac gives, instead of going to disk.
        JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + ".class"), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        // computeIfAbsent returns the existing stream if the same class is opened
                        // again, instead of starting a second stream.
                        return out.computeIfAbsent(className, k -> new ByteArrayOutputStream());
                    }
                };
            }
        };
        // The extras come first so they take precedence; the rest of the class path is the test
        // JVM's own, from which android-all is also resolved.
        String classPath = dir + java.io.File.pathSeparator + System.getProperty("java.class.path");
        StringWriter errors = new StringWriter();
        // Any compile error throws with javac's diagnostics as the message. -g keeps debug info in
        // the output.
        if (!compiler.getTask(errors, files, null, Arrays.asList("-classpath", classPath, "-g", "-source", "8", "-target", "8", "-nowarn"), null, units).call()) {
            throw new IllegalStateException(errors.toString());
        }
        // Insertion order is kept: extras first, then compiled classes in the order javac wrote
        // them.
        Map<String, byte[]> classes = new LinkedHashMap<>(extraClasses);
        out.forEach((name, bytes) -> classes.put(name, bytes.toByteArray()));
        return classes;
    }

    /**
     * A fresh variant configuration named "test", created through DirectInstantiator.
     */
    public static VariantConfiguration configuration() {
        return new VariantConfiguration("test", DirectInstantiator.INSTANCE);
    }

    /**
     * Builds an instrumentor from the configuration with the PLAIN flavor and fixed settings,
     * resolving types against the same classes. Both exclusion lists are empty, so no class is
     * excluded.
     */
    public static Map<String, byte[]> instrument(Configuration configuration, Map<String, byte[]> classes) throws Exception {
        Instrumentor instrumentor = new InstrumentorConfigurator(configuration, InstrumentationFlavor.PLAIN, 1000, false, 100, false)
                .generateVariantSpecificInstrumentor(resolver(classes), new ExclusionManager(new ArrayList<>(), new ArrayList<>()));
        return instrument(instrumentor, classes);
    }

    /**
     * Instruments every entry independently, extras included, keeping keys and order. The returned
     * map holds whatever array the instrumentor returns for each class.
     */
    public static Map<String, byte[]> instrument(Instrumentor instrumentor, Map<String, byte[]> classes) throws Exception {
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
            result.put(entry.getKey(), instrumentor.instrument(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Resolves the given classes and android-all's, as the build's class path would.
     */
    public static ClassLoaderClassResolver resolver(Map<String, byte[]> classes) throws Exception {
        // The android-all jar is found from the code source of Activity.
        URL androidAll = android.app.Activity.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent means lookups go to the bootstrap loader and then to these two locations
        // only, so the test JVM's class path does not leak into resolution.
        return new ClassLoaderClassResolver(URLClassLoader.newInstance(
                new URL[]{write(classes).toUri().toURL(), androidAll}, null));
    }

    /**
     * Renders the class as ASM disassembly text, which is the instruction format the tests'
     * contains and regex checks are written against.
     */
    public static String text(byte[] classBytes) {
        StringWriter text = new StringWriter();
        new ClassReader(classBytes).accept(new TraceClassVisitor(new PrintWriter(text)), 0);
        return text.toString();
    }

    /**
     * Each call creates a new loader. Names the parent cannot find are defined from the map, and
     * classes the loaded class refers to are resolved through the same loader. A name missing from
     * the map raises ClassNotFoundException.
     */
    public static Class<?> load(Map<String, byte[]> classes, String dottedName) throws ClassNotFoundException {
        return new ClassLoader(Classes.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] bytes = classes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }
        }.loadClass(dottedName);
    }

    /**
     * Builds a public Java 8 class with the given supertypes and no members at all, not even a
     * constructor. Since it has no methods, ClassWriter(0) need not compute frames or maxima.
     */
    public static byte[] emptyClass(String dottedName, String dottedSuper, String... dottedInterfaces) {
        ClassWriter writer = new ClassWriter(0);
        String[] interfaces = Arrays.stream(dottedInterfaces).map(i -> i.replace('.', '/')).toArray(String[]::new);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, dottedName.replace('.', '/'), null,
                dottedSuper.replace('.', '/'), interfaces);
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Each call makes a new temporary directory and lays the classes out by package path, e.g. a.B
     * becomes a/B.class. An IOException is rethrown unchecked.
     */
    private static Path write(Map<String, byte[]> classes) {
        try {
            Path dir = Files.createTempDirectory("classes");
            for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
                Path file = dir.resolve(entry.getKey().replace('.', '/') + ".class");
                Files.createDirectories(file.getParent());
                Files.write(file, entry.getValue());
            }
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
