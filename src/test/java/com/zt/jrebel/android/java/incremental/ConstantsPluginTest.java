/*
 * Drives ConstantsPlugin through a sequence of builds. Each class is first read as bytecode and
 * then visited as source, all against one shared ParserCache. The plugin then reports which
 * classes use a constant whose value changed or that was removed. It is serialized with toWire and
 * restored, then rebuilt several times with Consts altered; in between, one changed build is
 * rolled back and Consts' source file is deleted. The order of calls matters: bytecode before
 * source, and getClassesToRecompile before commit.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.plugins.PluginAdapter;
import com.zt.jrebel.android.java.incremental.plugins.PluginMultiVisitor;
import com.zt.jrebel.android.java.incremental.plugins.PrimaryVisitor;
import com.zt.jrebel.android.java.incremental.plugins.fields.ConstantsPlugin;
import com.zt.shaded.com.github.javaparser.JavaParser;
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
 * Class files read and sources visited as JavaIncrementalCompiler's doParse and runPostCompilation
 * do, then the constants plugin asked which classes to recompile.
 */
public class ConstantsPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same cache is shared by the plugin, the TypeResolver and the helpers, and it survives
     * when the plugin is replaced.
     */
    private final ParserCache cache = new ParserCache(false);
    private ConstantsPlugin plugin = new ConstantsPlugin(cache);

    private static final String CONSTS = "package a; public class Consts {\n"
            + "  public static final int A = 1;\n  public static final String B = \"b\";\n  public static final long C = 3L;\n}";

    /**
     * Only the initial build adds class nodes; later builds just run the plugin's bytecode visitor
     * over the newly compiled class.
     */
    private void parse(File root, String className, boolean initial) throws Exception {
        ClassReader cr = new ClassReader(Files.readAllBytes(new File(root, "classes/" + className.replace('.', '/') + ".class").toPath()));
        if (initial) {
            cache.addClassNode(className, cr.getSuperName().replace('/', '.'), cr.getInterfaces());
        }
        cr.accept(new ClassToSourceFileVisitor(plugin.createBytecodeVisitor(null, className), className, cache),
                ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
    }

    private void visitSource(File root, String className) throws Exception {
        File source = new File(root, "src/" + className.replace('.', '/') + ".java");
        // The source visitor is wrapped with PluginMultiVisitor so that preProcess, the parse
        // visit and postProcess run in that order.
        PluginAdapter visitor = PluginMultiVisitor.of(Collections.singletonList(plugin.createSourceVisitor(new TypeResolver(cache), className)));
        visitor.preProcess(source);
        new PrimaryVisitor(visitor).visit(JavaParser.parse(source), null);
        visitor.postProcess(source);
        // The mapping from source path to class name is recorded last; the final check deletes the
        // file found through it.
        cache.addJavaSourcePathToClassName(source.getAbsolutePath(), className);
    }

    /**
     * Each call builds into a new folder that holds only Consts, so other classes keep their
     * earlier data. The result is read before commit, so it reflects this build's changes only.
     */
    private Set<String> recompileAfterChange(String consts) throws Exception {
        File root = tmp.newFolder();
        BytecodeReadersTest.compile(root, "a/Consts.java", consts);
        parse(root, "a.Consts", false);
        visitSource(root, "a.Consts");
        Set<String> toRecompile = plugin.getClassesToRecompile();
        plugin.commit();
        return toRecompile;
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void usersOfChangedOrRemovedConstantsAreRecompiled() throws Exception {
        File root = tmp.newFolder();
        BytecodeReadersTest.compile(root, "a/Consts.java", CONSTS,
                "b/Qualified.java", "package b; class Qualified { int f() { return a.Consts.A; } }",
                "b/StaticImport.java", "package b; import static a.Consts.A; class StaticImport { int f() { return A; } }",
                "b/Other.java", "package b; import a.Consts; class Other { String f() { return Consts.B; } }",
                "b/Inherits.java", "package b; class Inherits extends a.Consts { long f() { return C; } }");
        Set<String> classes = set("a.Consts", "b.Qualified", "b.StaticImport", "b.Other", "b.Inherits");
        for (String name : classes) {
            // Every class is read as bytecode before any source is visited.
            parse(root, name, true);
        }
        for (String name : classes) {
            visitSource(root, name);
        }
        // The initial scan is committed before toWire, so the restored plugin starts from the
        // committed constants.
        plugin.initialPostProcess();
        plugin.commit();
        // restored as after a restart
        plugin = new ConstantsPlugin(cache, ByteString.of(plugin.toWire()));

        // Recompiling unchanged constants must yield nothing to recompile.
        assertEquals(set(), recompileAfterChange(CONSTS));
        // Only A changed. Qualified reads it through a qualified name and StaticImport through a
        // static import, while Other reads B and Inherits reads C.
        assertEquals(set("b.Qualified", "b.StaticImport"), recompileAfterChange(CONSTS.replace("A = 1", "A = 2")));

        // a failed build forgets the new value, so the next build finds the change again
        File failed = tmp.newFolder();
        BytecodeReadersTest.compile(failed, "a/Consts.java", CONSTS.replace("A = 1", "A = 5"));
        parse(failed, "a.Consts", false);
        // rollBack discards the A = 5 just parsed, so the stored value is still the committed A =
        // 1.
        plugin.rollBack();
        assertEquals(set("b.Qualified", "b.StaticImport", "b.Inherits"),
                recompileAfterChange(CONSTS.replace("A = 1", "A = 5").replace("  public static final long C = 3L;\n", "")));

        // a deleted source removes all its constants
        Files.delete(new File(cache.getSourcePathFromClassName("a.Consts")).toPath());
        // After the last build Consts holds only A and B, so its deleted source brings in their
        // users but not Inherits, whose C was removed earlier.
        assertEquals(set("b.Qualified", "b.StaticImport", "b.Other"), plugin.getClassesToRecompile());
    }
}
