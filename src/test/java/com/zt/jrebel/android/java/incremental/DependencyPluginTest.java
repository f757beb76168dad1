/*
 * Compiles small Java sources, feeds their class files to a shared ParserCache and
 * DependencyPlugin in the order the compiler's bytecode parse uses, and checks which dependent
 * classes the plugin asks to recompile after one class changes. The first pass registers every
 * class, runs initialPostProcess and commits. The plugin is then rebuilt from its wire form. Each
 * later change goes through parse with initial false, then getClassesToRecompile, then commit, so
 * each change is compared with the one before it.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.plugins.dependency.DependencyPlugin;
import com.zt.shaded.okio.ByteString;
import com.zt.shaded.org.objectweb.asm.ClassReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/**
 * Class files read as JavaIncrementalCompiler's parseBytecodeInitial and parseBytecodeIfChanged
 * read them, then the dependency plugin asked which classes to recompile.
 */
public class DependencyPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by parse and every plugin instance; the test swaps in a restored plugin over the same
     * cache, which is why plugin is not final.
     */
    private final ParserCache cache = new ParserCache(false);
    private DependencyPlugin plugin = new DependencyPlugin(cache);

    private static final String LIB = "package a; public class Lib {\n"
            + "  public int api() { return 1; }\n  void pkg() { }\n}";

    private void parse(File classes, String className, boolean initial) throws Exception {
        // The dotted class name becomes a path under the classes folder, so "a.Lib" reads
        // a/Lib.class.
        ClassReader cr = new ClassReader(Files.readAllBytes(new File(classes, className.replace('.', '/') + ".class").toPath()));
        // ASM gives the super name in internal slash form, while the cache is keyed by dotted
        // names.
        String superName = cr.getSuperName().replace('/', '.');
        if (initial) {
            // The first pass adds nodes; later passes must update the existing node, because the
            // class is already in the cache.
            cache.addClassNode(className, superName, cr.getInterfaces());
        } else {
            cache.updateClassNode(className, superName, cr.getInterfaces());
        }
        // The constant pool goes to the plugin before the class body is visited, the same order
        // the compiler's parse uses.
        ConstantPoolReader.readConstantPool(cr, plugin);
        // SKIP_CODE and SKIP_FRAMES leave out method bodies, so the visitor sees only
        // declarations, and the plugin must judge API changes from signatures alone.
        cr.accept(new ClassToSourceFileVisitor(plugin.createBytecodeVisitor(null, className), className, cache),
                ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
    }

    private Set<String> recompileAfterChange(String lib) throws Exception {
        File classes = BytecodeReadersTest.compile(tmp.newFolder(), "a/Lib.java", lib);
        parse(classes, "a.Lib", false);
        Set<String> toRecompile = plugin.getClassesToRecompile();
        // Committing makes this version the baseline, so the next call in the same test compares
        // against it and not the first build.
        plugin.commit();
        return toRecompile;
    }

    @Test
    public void usersOfChangedAPIAreRecompiled() throws Exception {
        File classes = BytecodeReadersTest.compile(tmp.newFolder(), "a/Lib.java", LIB,
                "a/Neighbour.java", "package a; class Neighbour { int f() { new Lib().pkg(); return 0; } }",
                "b/User.java", "package b; public class User { int f() { return new a.Lib().api(); } }",
                "b/Unrelated.java", "package b; public class Unrelated { }");
        for (String name : Arrays.asList("a.Lib", "a.Neighbour", "b.User", "b.Unrelated")) {
            parse(classes, name, true);
        }
        plugin.initialPostProcess();
        plugin.commit();
        // restored as after a restart
        plugin = new DependencyPlugin(cache, ByteString.of(plugin.toWire()));

        // A changed method body leaves the API unchanged, so nothing is recompiled; a changed
        // package-private signature reaches only the same-package Neighbour; a changed public
        // return type reaches both users, and Unrelated is never listed.
        assertEquals(Collections.<String>emptySet(), recompileAfterChange(LIB.replace("return 1;", "return 2;")));
        assertEquals(Collections.singleton("a.Neighbour"), recompileAfterChange(LIB.replace("void pkg()", "void pkg(int x)")));
        assertEquals(new HashSet<>(Arrays.asList("a.Neighbour", "b.User")),
                recompileAfterChange(LIB.replace("public int api()", "public long api()")));
    }
}
