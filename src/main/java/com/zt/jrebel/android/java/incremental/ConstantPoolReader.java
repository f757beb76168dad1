/*
 * Registers with DependencyPlugin every type a class file names in its constant pool.
 * readConstantPool clears the class's old dependencies, then reads class, name-and-type and
 * method-type entries; registerDescriptor splits a method descriptor into argument and return
 * types, and register maps arrays to their element type before passing each on.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.plugins.dependency.DependencyPlugin;
import com.zt.shaded.org.objectweb.asm.ClassReader;
import com.zt.shaded.org.objectweb.asm.Type;

/**
 * Reads the classes a class file refers to straight from its constant pool: the class entries,
 * which cover what method bodies use, and the types in the descriptors of the fields and methods
 * it accesses. Bodies are skipped when the class is visited, so this is how their references are
 * found.
 */
public class ConstantPoolReader {

    /**
     * Constant pool tag values of the JVM class file format.
     */
    private static final int CLASS = 7;
    private static final int NAME_AND_TYPE = 12;
    private static final int METHOD_TYPE = 16;

    /**
     * The class's earlier dependencies are dropped first; the bytecode visitors of the dependency
     * plugin add to what is registered here.
     */
    static void readConstantPool(ClassReader cr, DependencyPlugin dependencyPlugin) {
        String className = cr.getClassName().replace('/', '.');
        dependencyPlugin.deRegisterDependencies(className);
        // readUTF8 decodes into this buffer, so it must hold the longest string in the pool.
        char[] buf = new char[cr.getMaxStringLength()];
        for (int i = 1; i < cr.getItemCount(); i++) {
            // getItem gives the offset just after the tag byte, hence the tag at offset - 1.
            int offset = cr.getItem(i);
            // the second slot of a long or double entry has no item
            if (offset == 0) {
                continue;
            }
            switch (cr.b[offset - 1]) {
                case CLASS:
                    // A class entry may name an array, e.g. "[Ljava/lang/String;"; getObjectType
                    // reads that as an array type.
                    register(dependencyPlugin, className, Type.getObjectType(cr.readUTF8(offset, buf)));
                    break;
                case NAME_AND_TYPE:
                    // The name index is at offset and the descriptor index at offset + 2; only the
                    // descriptor is read.
                    registerDescriptor(dependencyPlugin, className, cr.readUTF8(offset + 2, buf));
                    break;
                case METHOD_TYPE:
                    registerDescriptor(dependencyPlugin, className, cr.readUTF8(offset, buf));
                    break;
                default:
                    break;
            }
        }
    }

    private static void registerDescriptor(DependencyPlugin dependencyPlugin, String className, String descriptor) {
        Type type = Type.getType(descriptor);
        if (type.getSort() == Type.METHOD) {
            for (Type argument : type.getArgumentTypes()) {
                register(dependencyPlugin, className, argument);
            }
            // Primitive and void types are passed on as they are.
            register(dependencyPlugin, className, type.getReturnType());
        } else {
            register(dependencyPlugin, className, type);
        }
    }

    /**
     * Arrays count as their element type.
     */
    private static void register(DependencyPlugin dependencyPlugin, String className, Type type) {
        if (type.getSort() == Type.ARRAY) {
            type = type.getElementType();
        }
        dependencyPlugin.registerDependency(className, type);
    }
}
