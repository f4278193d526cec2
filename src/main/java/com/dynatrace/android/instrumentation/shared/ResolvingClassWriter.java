package com.dynatrace.android.instrumentation.shared;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * A ClassWriter that finds common superclasses from the class files of the given loader, read as
 * resources, instead of loading classes. A class that can't be found fails the write, as in
 * ClassWriter.
 */
public class ResolvingClassWriter extends ClassWriter {

    private static final String OBJECT = "java/lang/Object";

    private final ClassLoader classLoader;

    public ResolvingClassWriter(int flags, ClassLoader classLoader) {
        super(flags);
        this.classLoader = classLoader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        if (type1.equals(type2)) {
            return type1;
        }
        List<String> supersOf1 = new ArrayList<>();
        for (String type = type1; type != null; type = superName(type)) {
            if (type.equals(type2)) {
                return type2;
            }
            supersOf1.add(type);
        }
        for (String type = type2; type != null; type = superName(type)) {
            if (supersOf1.contains(type)) {
                // An interface has Object as superclass, so any pair with one ends here.
                return type;
            }
        }
        return OBJECT;
    }

    private String superName(String type) {
        if (OBJECT.equals(type)) {
            return null;
        }
        try (InputStream in = classLoader.getResourceAsStream(type + ".class")) {
            if (in == null) {
                throw new TypeNotPresentException(type, null);
            }
            return new ClassReader(in).getSuperName();
        } catch (IOException e) {
            throw new TypeNotPresentException(type, e);
        }
    }
}
