/*
 * Compiles small Java sources with the JDK compiler and reads the class files with ASM to build a
 * ParserCache, the way ClassToSourceFileVisitor and updateClassNode fill it. The test checks how
 * nested classes map to their top-level class. This covers inner, anonymous and local classes, and
 * a top-level class whose name contains $$. It also checks that supertypes are given dotted names
 * after an update.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.shaded.org.objectweb.asm.ClassReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BytecodeReadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compiles the sources, given as relative path and content in turn, into root/classes with
     * the JDK's compiler, as Java 8 bytecode (what ASM 5 reads), and returns that folder.
     */
    static File compile(File root, String... pathsAndSources) throws Exception {
        File classes = new File(root, "classes");
        classes.mkdirs();
        // The classes folder is also the classpath, so sources in one call can refer to each other
        // and to classes compiled earlier.
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-d", classes.getPath(), "-cp", classes.getPath()));
        // Arguments alternate between path and content, so an odd count would fail at i + 1.
        for (int i = 0; i < pathsAndSources.length; i += 2) {
            File source = new File(root, "src/" + pathsAndSources[i]);
            source.getParentFile().mkdirs();
            Files.write(source.toPath(), pathsAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
            args.add(source.getPath());
        }
        // Null streams send compiler output to the standard streams; a nonzero result means a
        // compile error.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return classes;
    }

    private static ClassReader read(File classes, String className) throws Exception {
        // Only dots are replaced, and '$' is kept, so a.Outer$In$1 is read from
        // a/Outer$In$1.class.
        return new ClassReader(Files.readAllBytes(new File(classes, className.replace('.', '/') + ".class").toPath()));
    }

    @Test
    public void nestedClassesMapToTopLevelSourceAndUpdatedInterfacesAreDotted() throws Exception {
        // Outer$$Gen is a separate top-level class whose name merely begins with Outer$, and it
        // must not be counted as one of Outer's nested classes.
        File classes = compile(tmp.getRoot(),
                "b/Itf.java", "package b; public interface Itf { }",
                "a/Outer$$Gen.java", "package a; public class Outer$$Gen { Outer.Nest n; }",
                "a/Outer.java", "package a; public class Outer implements b.Itf {\n"
                        + "  class In { Runnable r = new Runnable() { public void run() { class Local { } } }; }\n"
                        + "  static class Nest { }\n}");
        ParserCache cache = new ParserCache(false);
        // javac names the local class inside the first anonymous class of In as Outer$In$1$1Local.
        String[] names = {"b.Itf", "a.Outer$$Gen", "a.Outer", "a.Outer$In", "a.Outer$In$1", "a.Outer$In$1$1Local", "a.Outer$Nest"};
        for (String name : names) {
            ClassReader cr = read(classes, name);
            // The super name is dotted here, but the interfaces are passed in ASM's slash form.
            cache.addClassNode(name, cr.getSuperName().replace('/', '.'), cr.getInterfaces());
            cr.accept(new ClassToSourceFileVisitor(null, name, cache), ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
        }
        // Elements 3 through 6 are the four nested classes; b.Itf, Outer$$Gen and Outer itself are
        // excluded.
        assertEquals(new HashSet<>(Arrays.asList(names).subList(3, names.length)), cache.getInnerNames("a.Outer"));
        assertTrue(cache.getInnerNames("a.Outer$$Gen").isEmpty());
        cache.addJavaSourcePathToClassName("/src/a/Outer.java", "a.Outer");
        // Even a class nested three levels deep resolves to the source file that was registered
        // for a.Outer.
        assertEquals("/src/a/Outer.java", cache.getSourcePathFromClassName("a.Outer$In$1$1Local"));

        // as parseBytecodeIfChanged updates a recompiled class
        ClassReader cr = read(classes, "a.Outer");
        cache.updateClassNode("a.Outer", cr.getSuperName().replace('/', '.'), cr.getInterfaces());
        // The supertypes include the class itself, and b.Itf appears dotted although it was passed
        // in slash form.
        assertEquals(new HashSet<>(Arrays.asList("a.Outer", "java.lang.Object", "b.Itf")),
                cache.getClassNode("a.Outer").getSuperTypes());
    }
}
