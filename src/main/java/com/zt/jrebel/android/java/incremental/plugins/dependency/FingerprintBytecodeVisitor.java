/*
 * One link in an ASM visitor chain: while a class streams through, it records declaration strings
 * in three sorted sets. At visitEnd it hashes each set and hands the three hashes to
 * DependencyPlugin. Every visit method forwards to the next visitor after recording, so the rest
 * of the chain sees the class unchanged.
 */
package com.zt.jrebel.android.java.incremental.plugins.dependency;

import com.zt.jrebel.android.java.incremental.ClassNode;
import com.zt.shaded.org.objectweb.asm.ClassVisitor;
import com.zt.shaded.org.objectweb.asm.FieldVisitor;
import com.zt.shaded.org.objectweb.asm.MethodVisitor;
import com.zt.shaded.org.objectweb.asm.Opcodes;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Takes the three API fingerprints of a class: what its public, protected and package-private
 * members look like to other classes. The public one also holds the class's own declaration
 * (access, super class, interfaces, generic signature). Private and synthetic members and the
 * static initializer are left out, as are method bodies and constant values, so a change to those
 * alone keeps the fingerprints. Members are sorted, so reordering them does not count either.
 */
class FingerprintBytecodeVisitor extends ClassVisitor {

    private final DependencyPlugin plugin;
    private final String className;
    private final Set<String> publicAPI = new TreeSet<>();
    private final Set<String> protectedAPI = new TreeSet<>();
    private final Set<String> packagePrivateAPI = new TreeSet<>();

    FingerprintBytecodeVisitor(DependencyPlugin plugin, ClassVisitor cv, String className) {
        super(Opcodes.ASM5, cv);
        this.plugin = plugin;
        this.className = className;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // ACC_SUPER is masked out because it only changes invokespecial behaviour, not what other
        // classes can see; a null signature prints as "null", which stays equal between builds.
        publicAPI.add("class " + (access & ~Opcodes.ACC_SUPER) + " " + name + " " + signature + " " + superName
                + " " + (interfaces == null ? "" : Arrays.toString(interfaces)));
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // Access flags are part of the string, so making a public field final changes the public
        // fingerprint even though its name and type stay.
        addMember(access, "field " + access + " " + name + " " + desc + " " + signature);
        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Constructors (<init>) are kept, so a changed constructor signature counts as an API
        // change.
        if (!"<clinit>".equals(name)) {
            addMember(access, "method " + access + " " + name + desc + " " + signature
                    + " " + (exceptions == null ? "" : Arrays.toString(exceptions)));
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    private void addMember(int access, String member) {
        // Private or synthetic members are dropped, whatever their other flags.
        if ((access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC)) != 0) {
            return;
        }
        // Public is checked before protected; a member with neither bit counts as package-private.
        if ((access & Opcodes.ACC_PUBLIC) != 0) {
            publicAPI.add(member);
        } else if ((access & Opcodes.ACC_PROTECTED) != 0) {
            protectedAPI.add(member);
        } else {
            packagePrivateAPI.add(member);
        }
    }

    @Override
    public void visitEnd() {
        // An empty set still hashes its "[]" text, so a class with no protected members always
        // reports the same protected fingerprint.
        plugin.addInitialPublicFingerPrint(className, ClassNode.calculateHash(publicAPI.toString()));
        plugin.addInitialProtectedFingerPrint(className, ClassNode.calculateHash(protectedAPI.toString()));
        plugin.addInitialPacakgePrivateFingerPrint(className, ClassNode.calculateHash(packagePrivateAPI.toString()));
        super.visitEnd();
    }
}
