package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;

/**
 * Resolves classes from the class files a class loader can see, read as resources, so no class is
 * loaded. Every resolved class is kept for later look-ups.
 */
public class ClassLoaderClassResolver implements ClassResolver {

    private final ClassLoader classLoader;
    private final Map<String, ClassInfo> cache = new HashMap<>();

    public ClassLoaderClassResolver(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public synchronized ClassInfo resolveClass(String className) {
        ClassInfo cached = cache.get(className);
        if (cached != null) {
            return cached;
        }
        // Guards against cyclic hierarchies in broken class files while this class is resolved.
        cache.put(className, new ClassInfo(className, new ArrayList<>(), new ArrayList<>(), false));

        ClassReader reader = read(classLoader, Utils.dotToSlash(className));
        ClassInfo info;
        if (reader == null) {
            info = new ClassInfo(className, new ArrayList<>(), new ArrayList<>(), false);
        } else {
            boolean complete = true;
            List<String> superClasses = new ArrayList<>();
            Set<String> interfaces = new LinkedHashSet<>();
            if (reader.getSuperName() != null) {
                ClassInfo superInfo = resolveClass(Utils.slashToDot(reader.getSuperName()));
                superClasses.add(superInfo.getName());
                superClasses.addAll(superInfo.getSuperClasses());
                interfaces.addAll(superInfo.getInterfaces());
                complete = superInfo.isComplete();
            }
            for (String interfaceName : reader.getInterfaces()) {
                ClassInfo interfaceInfo = resolveClass(Utils.slashToDot(interfaceName));
                interfaces.add(interfaceInfo.getName());
                interfaces.addAll(interfaceInfo.getInterfaces());
                complete &= interfaceInfo.isComplete();
            }
            info = new ClassInfo(className, superClasses, new ArrayList<>(interfaces), complete);
        }
        cache.put(className, info);
        return info;
    }

    /**
     * Returns a reader over the class file of the internal name, or null when the loader has none
     * or it can't be parsed.
     */
    private static ClassReader read(ClassLoader classLoader, String internalName) {
        try (InputStream in = classLoader.getResourceAsStream(internalName + ".class")) {
            return in == null ? null : new ClassReader(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
