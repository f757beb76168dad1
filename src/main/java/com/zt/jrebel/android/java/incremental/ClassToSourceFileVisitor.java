/*
 * An ASM visitor that gathers a class's InnerClasses and EnclosingMethod data while passing every
 * event on, and at visitEnd climbs from the visited class to its top-level class through those
 * entries. When the two differ it records the pair with addSourceFileForInnerClassName. Nothing is
 * decided before visitEnd, so the mapping is made only after the whole class has been read.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.shaded.org.objectweb.asm.ClassVisitor;
import com.zt.shaded.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a nested class (member, local or anonymous) under its top-level class, so that the
 * cache maps it to the source of the top-level class. Top-level classes, even those with '$' in
 * their names such as generated X$$Icepick, are not recorded. Every event is passed on to the
 * wrapped visitor, which may be null.
 */
public class ClassToSourceFileVisitor extends ClassVisitor {

    private final String className;
    private final ParserCache cache;
    /**
     * From the InnerClasses attribute: nested class to the class it is a member of, or null for a
     * local or anonymous class. The entry of the visited class itself tells whether it is nested.
     */
    private final Map<String, String> outerNames = new HashMap<>();
    /**
     * The enclosing class of a local or anonymous class, from the EnclosingMethod attribute.
     */
    private String enclosingName;

    public ClassToSourceFileVisitor(ClassVisitor cv, String className, ParserCache cache) {
        super(Opcodes.ASM5, cv);
        this.className = className;
        this.cache = cache;
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        // Only classes with an EnclosingMethod attribute, that is local or anonymous ones, get
        // this call.
        enclosingName = owner.replace('/', '.');
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // The attribute lists the classes this one is nested in as well, so the chain upwards is
        // in the map.
        outerNames.put(name.replace('/', '.'), outerName == null ? null : outerName.replace('/', '.'));
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public void visitEnd() {
        if (outerNames.containsKey(className)) {
            String outer = outerNames.get(className);
            if (outer == null) {
                outer = enclosingName;
            }
            String topLevel = outer == null ? className : outer;
            // Example: anonymous a.A$B$1 in member class a.A$B has outer null, so enclosingName
            // a.A$B is taken; a.A$B maps to a.A, which is not in the map, so a.A is the top level.
            while (outerNames.containsKey(topLevel)) {
                String next = outerNames.get(topLevel);
                // a local or anonymous class enclosing this one: javac names it after its
                // enclosing class, e.g. a.A$1 inside a.A
                if (next == null && topLevel.lastIndexOf('$') > 0) {
                    next = topLevel.substring(0, topLevel.lastIndexOf('$'));
                }
                if (next == null) {
                    break;
                }
                topLevel = next;
            }
            // Keeps a class from being recorded under itself.
            if (!topLevel.equals(className)) {
                cache.addSourceFileForInnerClassName(topLevel, className);
            }
        }
        super.visitEnd();
    }
}
