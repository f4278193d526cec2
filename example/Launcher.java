/*
 * Drives AGP inside ProjectBuilder test projects so that its tasks and its bytecode
 * instrumentation can be tried on the example. run makes one temporary work folder per launch and
 * passes it through every step: the copied projects live in it, compileExample caches compiled
 * classes in its classes folder, and instrument writes instrumented copies beside them, while
 * javaClasses keeps the JDK classes under target/ across launches. The root project is evaluated
 * before the app, and each requested step then works on the already configured app project.
 * printAdded, calls and read turn the class files from before and after into ASM trees and compare
 * their call lists.
 */
import com.android.build.api.component.impl.ComponentImpl;
import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.gradle.internal.component.features.InstrumentationCreationConfig;
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager;
import com.android.build.gradle.internal.instrumentation.ClassesDataCache;
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver;
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler;
import com.android.build.gradle.internal.plugins.AppPlugin;
import com.android.build.gradle.internal.variant.ComponentInfo;
import com.dynatrace.tools.android.manifest.ManifestTransformationTask;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.Printer;

/**
 * Does Gradle's part for the example build in example/, run from the repository root as a Java
 * single-file program (example/run sets up the class path). It copies example/ to a temporary
 * folder, creates the root and app projects with ProjectBuilder, applies their build.gradle files,
 * runs their evaluation lifecycle, then runs what the arguments name, in order:
 *      <task name>            runs the actions of that task of the app project and prints the
 *                             files it wrote
 *      --instrument <variant> runs the class visitor factories that AGP registered for the
 *                             variant over the example's classes, with AGP's own
 *                             AsmInstrumentationManager, and prints what that added to each class
 * Without arguments it runs: printVariantAffiliation instrumentDebugManifestWithDynatrace
 * --instrument debug
 */
public class Launcher {

    /**
     * Catching Throwable means an Error also prints its trace and ends the launch with exit status
     * 1.
     */
    public static void main(String[] args) {
        // Gradle's services leave non-daemon threads behind, so the launcher ends the JVM itself.
        try {
            run(args);
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        List<String> todo = args.length > 0 ? List.of(args)
                : List.of("printVariantAffiliation", "instrumentDebugManifestWithDynatrace", "--instrument", "debug");
        // Each launch gets a new folder, and it is not deleted afterwards, so its outputs can be
        // inspected; compiled classes are never shared between launches.
        Path work = Files.createTempDirectory("example-build");
        Path exampleDir = work.resolve("example");
        // The projects point at the copy, so whatever evaluation and the tasks write under the
        // project folders lands there and the checked-in example stays as it is.
        copy(Path.of("example"), exampleDir);
        System.out.println("Example build copied to " + exampleDir);

        // A Gradle user home inside the work folder keeps the user's real Gradle home, with its
        // caches and settings, out of the run.
        Project root = ProjectBuilder.builder().withName("example").withProjectDir(exampleDir.toFile())
                .withGradleUserHomeDir(work.resolve("gradle-home").toFile()).build();
        Project app = ProjectBuilder.builder().withName("app").withParent(root)
                .withProjectDir(exampleDir.resolve("app").toFile()).build();
        // Root goes first, as Gradle evaluates a parent before its children, so whatever the root
        // script sets up is in place when the app script runs.
        evaluate(root);
        evaluate(app);

        // Example: the arguments a --instrument release b run task a, instrument variant release,
        // then run task b.
        for (int i = 0; i < todo.size(); i++) {
            if (todo.get(i).equals("--instrument")) {
                // ++i consumes the variant name; a trailing --instrument has no name after it, so
                // get throws and main reports a failure.
                instrument(app, todo.get(++i), work);
            } else {
                // Any other argument is a task name of the app project; an unknown name makes
                // getByName throw.
                runTask(app, todo.get(i));
            }
        }
    }

    /** Applies the project's build.gradle and runs the lifecycle that Project.evaluate() would. */
    private static void evaluate(Project project) {
        // Runs the script now; the plugins it applies register their callbacks for the lifecycle
        // steps below.
        project.apply(Map.of("from", new File(project.getProjectDir(), "build.gradle")));
        ProjectInternal pi = (ProjectInternal) project;
        ProjectStateInternal state = pi.getState();
        state.toBeforeEvaluate();
        state.toEvaluate();
        state.toAfterEvaluate();
        // Fires the afterEvaluate listeners, where AGP creates its variants and their tasks; the
        // later task lookups and the variant manager depend on this.
        pi.getProjectEvaluationBroadcaster().afterEvaluate(pi, state);
        state.configured();
    }

    /**
     * Only the task's own actions run: no dependencies, no up-to-date check.
     */
    private static void runTask(Project app, String name) throws Exception {
        System.out.println();
        System.out.println("> Task :app:" + name);
        Task task = app.getTasks().getByName(name);
        if (task instanceof ManifestTransformationTask) {
            // AGP wires the merged manifest in, but its merge task can't run here: the example's
            // manifest takes the place of the merged one.
            File merged = ((ManifestTransformationTask) task).getInputManifest().get().getAsFile();
            // The build folder doesn't exist yet in a fresh copy; REPLACE_EXISTING lets the task
            // run twice in one launch.
            merged.getParentFile().mkdirs();
            Files.copy(app.file("src/main/AndroidManifest.xml").toPath(), merged.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            System.out.println("input: " + merged);
        }
        // Actions may write into directories that don't exist yet; for a directory output only its
        // parent is created.
        for (File output : task.getOutputs().getFiles()) {
            output.getParentFile().mkdirs();
        }
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
        // Only outputs that are regular files afterwards are printed; directories, and files the
        // task didn't write, are skipped.
        for (File output : task.getOutputs().getFiles()) {
            if (output.isFile()) {
                System.out.println("wrote: " + output);
                System.out.println(Files.readString(output.toPath()));
            }
        }
    }

    /**
     * Reproduces the instrumentation step without its Gradle task: find the variant, let AGP
     * configure its visitor factories, compile the sources, instrument them into a separate
     * folder, then diff each class.
     */
    private static void instrument(Project app, String variant, Path work) throws Exception {
        System.out.println();
        System.out.println("> Bytecode instrumentation of variant " + variant);
        ComponentImpl<?> component = null;
        // The loop doesn't stop at a match, so the last component with that name wins.
        for (ComponentInfo<?, ?> info : app.getPlugins().getPlugin(AppPlugin.class).getVariantManager().getMainComponents()) {
            if (info.getVariant().getName().equals(variant)) {
                component = (ComponentImpl<?>) info.getVariant();
            }
        }
        if (component == null) {
            throw new IllegalArgumentException("No variant " + variant);
        }
        // What AGP's transform task does when it is configured and run.
        InstrumentationCreationConfig config = component.getInstrumentationCreationConfig();
        // The factory list below is read only after this call has configured the factories.
        config.configureAndLockAsmClassesVisitors(app.getObjects());
        List<AsmClassVisitorFactory<?>> visitors = config.getRegisteredProjectClassesVisitors();
        System.out.println("class visitor factories: " + visitors.stream()
                .map(v -> v.getClass().getName()).collect(Collectors.toList()));

        Path classes = compileExample(app, work);
        Path out = work.resolve("instrumented-" + variant);
        // The first class path entry containing android-all stands in for android.jar in the
        // hierarchy; if there is none, orElseThrow fails the step.
        File androidAll = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> p.contains("android-all")).map(File::new).findFirst().orElseThrow();
        try (ClassesDataCache cache = new ClassesDataCache();
             InstrumentationIssueHandler issues = new InstrumentationIssueHandler();
             AsmInstrumentationManager manager = new AsmInstrumentationManager(
                     visitors,
                     component.getGlobal().getAsmApiVersion(),
                     new ClassesHierarchyResolver.Builder(cache)
                             .addProjectSources(classes.toFile())
                             .addDependenciesSources(androidAll, javaClasses().toFile())
                             .build(),
                     issues,
                     config.getAsmFramesComputationMode(),
                     Set.of(),
                     List.of())) {
            // The output goes to a separate folder, so the untouched originals remain for the
            // comparison below.
            manager.instrumentClassesFromDirectoryToDirectory(classes.toFile(), out.toFile());
        }
        System.out.println("instrumented classes in " + out);
        try (Stream<Path> files = Files.walk(classes)) {
            // Sorting gives a stable print order; each original is paired with the class at the
            // same relative path in the output.
            for (Path before : files.filter(p -> p.toString().endsWith(".class")).sorted().collect(Collectors.toList())) {
                printAdded(read(before), read(out.resolve(classes.relativize(before))));
            }
        }
    }

    /** Compiles the example's sources against android-all, as AGP's javac task would against android.jar. */
    private static Path compileExample(Project app, Path work) throws Exception {
        Path classes = work.resolve("classes");
        // The folder doubles as a cache: it exists only once javac has succeeded in this launch,
        // because a failure throws and ends the launch.
        if (Files.isDirectory(classes)) {
            return classes;
        }
        // --release 11 compiles against the Java 11 API; the launcher's own class path supplies
        // the android.* classes from android-all.
        List<String> arguments = new ArrayList<>(List.of("--release", "11", "-classpath",
                System.getProperty("java.class.path"), "-d", classes.toString()));
        try (Stream<Path> files = Files.walk(app.file("src/main/java").toPath())) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> arguments.add(p.toString()));
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, arguments.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed");
        }
        return classes;
    }

    /**
     * android.jar holds the java.* classes too, android-all doesn't: the JDK's java.base stands in
     * for them, so that the hierarchy of e.g. java.net.HttpURLConnection resolves. They are copied
     * once, to the Maven build folder.
     */
    private static Path javaClasses() throws Exception {
        // This path is relative to the working directory, the repository root; target/ must
        // already exist so the temporary folder can be created in it.
        Path target = Path.of("target", "example-java-base");
        if (!Files.isDirectory(target)) {
            // Copying into a temporary sibling and then moving it into place means an interrupted
            // copy never leaves a half-filled folder that the isDirectory check would accept.
            Path copied = Files.createTempDirectory(target.getParent(), "java-base");
            // The jrt file system exposes the JDK's modules; only the java package tree is taken,
            // into copied/java, so files sit where a class directory would put them, e.g.
            // java/net/HttpURLConnection.class.
            copy(FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base/java"),
                    copied.resolve("java"));
            Files.move(copied, target);
        }
        return target;
    }

    /** Prints the superclass, methods and method calls that the instrumentation added or removed. */
    private static void printAdded(ClassNode before, ClassNode after) {
        System.out.println(before.name.replace('/', '.'));
        List<String> lines = new ArrayList<>();
        if (!before.superName.equals(after.superName)) {
            lines.add("  superclass " + before.superName + " -> " + after.superName);
        }
        // Only the methods present after instrumentation are walked, so a method the
        // instrumentation deleted is not listed.
        for (MethodNode method : after.methods) {
            // Overloads are told apart by descriptor; no match means the method is new.
            MethodNode old = before.methods.stream()
                    .filter(m -> m.name.equals(method.name) && m.desc.equals(method.desc)).findFirst().orElse(null);
            List<String> calls = calls(method);
            List<String> oldCalls = old == null ? new ArrayList<>() : calls(old);
            // This is a multiset difference that removes one occurrence per match. Example: old
            // [A, B, B] and new [A, B, B, C, A] leave added as [C, A] and oldCalls as [], so + C
            // and + A are printed.
            List<String> added = new ArrayList<>(calls);
            oldCalls.forEach(added::remove);
            // This must run after the line above, which still needs oldCalls whole; afterwards
            // oldCalls holds only the calls that disappeared.
            calls.forEach(oldCalls::remove);
            if (old == null || !added.isEmpty() || !oldCalls.isEmpty()) {
                lines.add("  " + (old == null ? "new method " : "") + method.name + method.desc);
                added.forEach(c -> lines.add("    + " + c));
                oldCalls.forEach(c -> lines.add("    - " + c));
            }
        }
        lines.forEach(System.out::println);
        if (lines.isEmpty()) {
            System.out.println("  (unchanged)");
        }
    }

    /**
     * Collects invoke instructions in code order with duplicates kept; invokedynamic and field
     * accesses are not MethodInsnNodes and are ignored.
     */
    private static List<String> calls(MethodNode method) {
        List<String> calls = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) insn;
                // Printer.OPCODES turns the opcode into its mnemonic, e.g. INVOKEVIRTUAL
                // java/net/URL.openConnection()Ljava/net/URLConnection;
                calls.add(Printer.OPCODES[call.getOpcode()] + " "
                        + call.owner + "." + call.name + call.desc);
            }
        }
        return calls;
    }

    private static ClassNode read(Path file) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(Files.readAllBytes(file)).accept(node, 0);
        return node;
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path source : files.collect(Collectors.toList())) {
                // Resolving a String rather than a Path lets source and target sit on different
                // file systems, as when copying out of jrt:/, where resolve(Path) would throw.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    // Files.walk yields a directory before its contents, so the parent already
                    // exists here; a target that already exists makes the copy fail.
                    Files.copy(source, target);
                }
            }
        }
    }
}
