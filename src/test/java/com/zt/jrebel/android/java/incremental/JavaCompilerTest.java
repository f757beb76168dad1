/*
 * Runs the real incremental JavaCompiler over a source tree in a temporary folder and checks which
 * class files each compile writes, rewrites or removes. Every compile first snapshots the class
 * files' modification times; written then compares against that snapshot, and classFiles lists
 * what is left. newCompilers clears the per-output compiler cache, so the next compile must
 * rebuild its state from what the compiler saved on disk. write moves each source's time forward
 * by a fixed step, so the compiler always sees a rewritten file as changed.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.tools.BuildFailure;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs JavaCompiler.compile with the arguments JrJavacAction builds for an Android module: Gradle's
 * javac options (with AGP's "-s" and "-processorpath"), "-sourcepath" on an empty folder, the
 * processor jar also on the non-reloadable classpath, no boot classpath. Which classes a compile
 * wrote is told by the modification times of the class files, as the compiler moves only the
 * classes it compiled into the output.
 */
public class JavaCompilerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File src;
    private File classes;
    private File gen;
    /**
     * Times of the class files taken just before the last compile; written compares against these.
     */
    private Map<String, FileTime> before = new HashMap<>();
    /**
     * Starts at the present time and moves forward 2000 ms for every source written.
     */
    private long clock = System.currentTimeMillis();

    @Before
    public void setUp() throws IOException {
        src = tmp.newFolder("src");
        classes = tmp.newFolder("build", "classes");
        gen = tmp.newFolder("build", "generated", "apt");
    }

    @Test
    public void compilesWhatChangedAndWhatUsesChangedAPI() throws Exception {
        write("a/Lib.java", "package a; public class Lib { public static int value() { return 1; } }");
        write("a/User.java", "package a; public class User { int use() { return Lib.value(); } }");
        write("a/Other.java", "package a; public class Other { class In { } }");
        // The first compile has no saved state, so every class is written, including the inner
        // class Other$In.
        CompilerResult result = compile(null);
        assertNull(result.nonIncrementalReason());
        assertTrue(result.getAnnotationProcessors().isEmpty());
        assertEquals(set("a/Lib.class", "a/User.class", "a/Other.class", "a/Other$In.class"), written());

        // a new JVM: the compiler's state is read from beside the classes output
        newCompilers();
        // With no source changed, the rebuilt compiler writes nothing.
        compile(null);
        assertEquals(set(), written());

        write("a/Lib.java", "package a; public class Lib { public static int value() { return 2; } }");
        // A changed body alone rewrites only Lib.
        compile(null);
        assertEquals(set("a/Lib.class"), written());

        write("a/Lib.java", "package a; public class Lib { public static Integer value() { return 2; } }");
        // A changed return type is an API change, so User, which calls value(), is compiled again.
        compile(null);
        assertEquals(set("a/Lib.class", "a/User.class"), written());

        Files.delete(new File(src, "a/Other.java").toPath());
        // Deleting a source removes its class files, Other and Other$In, without compiling
        // anything.
        compile(null);
        assertEquals(set(), written());
        assertEquals(set("a/Lib.class", "a/User.class"), classFiles());

        write("a/Lib.java", "package a; public class Lib { public static Integer value() { return \"x\"; } }");
        try {
            compile(null);
            fail("a type error must fail the compile");
        } catch (BuildFailure expected) {
        }
        // A failed compile writes nothing and leaves the previous class files in place.
        assertEquals(set(), written());
        assertEquals(set("a/Lib.class", "a/User.class"), classFiles());

        write("a/Lib.java", "package a; public class Lib { public static Integer value() { return 3; } }");
        compile(null);
        // Only Lib is written, since its API matches the last successful build and User does not
        // need compiling again.
        assertEquals(set("a/Lib.class"), written());
    }

    @Test
    public void autoValueClassIsRegeneratedWithItsClassAndRemovedWithTheAnnotation() throws Exception {
        // as in Gradle, the jar is on the processor path and javac's classpath but not on the JVM's
        String autoValue = System.getProperty("autoValueJar");
        write("a/Pt.java", "package a; @com.google.auto.value.AutoValue public abstract class Pt {\n"
                + "  public abstract int x();\n"
                + "  static Pt of(int x) { return new AutoValue_Pt(x); } }");
        write("a/Plain.java", "package a; public class Plain { }");
        // The processor jar comes from the autoValueJar system property and reaches the compiler
        // only through -processorpath and the classpath passed in.
        CompilerResult result = compile(autoValue);
        assertNull(result.nonIncrementalReason());
        assertTrue(result.getAnnotationProcessors().toString(),
                result.getAnnotationProcessors().contains("com.google.auto.value.processor.AutoValueProcessor"));
        // The generated AutoValue_Pt is compiled in the same run as the classes it was made for.
        assertEquals(set("a/Pt.class", "a/Plain.class", "a/AutoValue_Pt.class"), written());
        assertTrue(generated("a/AutoValue_Pt.java").contains("int x()"));

        write("a/Pt.java", "package a; @com.google.auto.value.AutoValue public abstract class Pt {\n"
                + "  public abstract int x(); public abstract String name();\n"
                + "  static Pt of(int x) { return new AutoValue_Pt(x, \"p\"); } }");
        compile(autoValue);
        // Changing Pt regenerates its AutoValue class, while Plain is left untouched.
        assertEquals(set("a/Pt.class", "a/AutoValue_Pt.class"), written());
        assertTrue(generated("a/AutoValue_Pt.java").contains("String name()"));

        // the plugin's marks come back from disk
        newCompilers();
        write("a/Pt.java", "package a; public class Pt { }");
        // After the restart, dropping the annotation compiles only Pt, and the class of the
        // now-stale generated source is removed.
        compile(autoValue);
        assertEquals(set("a/Pt.class"), written());
        assertEquals(set("a/Pt.class", "a/Plain.class"), classFiles());
        // gone from the compiler's own copy of the generated sources (a copy left in the "-s" folder
        // is not compiled)
        assertFalse(new File(gen.getPath() + ".jrebelapt", "a/AutoValue_Pt.java").exists());
    }

    @Test
    public void lombokCompilesEverythingEveryTime() throws Exception {
        String lombok = jarOf("lombok.Getter");
        write("a/Bean.java", "package a; public class Bean { @lombok.Getter int size; }");
        write("a/Use.java", "package a; class Use { int use(Bean b) { return b.getSize(); } }");
        CompilerResult result = compile(lombok);
        assertEquals("Lombok detected", result.nonIncrementalReason());
        assertTrue(result.getAnnotationProcessors().contains("lombok.launch.AnnotationProcessorHider$AnnotationProcessor"));
        assertEquals(set("a/Bean.class", "a/Use.class"), written());

        compile(lombok);
        assertEquals(set("a/Bean.class", "a/Use.class"), written());
    }

    /**
     * JavaCompiler.compile as JrJavacAction calls it; the options are those Gradle's
     * JavaCompilerArgumentsBuilder gives for an AGP javac task, then JrJavacAction's "-sourcepath".
     */
    private CompilerResult compile(String processorJar) throws IOException {
        // The snapshot must come before the compile, or written would report nothing.
        snapshot();
        Set<File> sources;
        try (Stream<Path> files = Files.walk(src.toPath())) {
            // Sources are collected again on each compile, so added and deleted files show up
            // without any bookkeeping.
            sources = files.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toSet());
        }
        List<String> options = new ArrayList<>(Arrays.asList("-source", "1.8", "-target", "1.8",
                "-d", classes.getAbsolutePath(), "-encoding", "UTF-8", "-g", "-sourcepath", "",
                "-XDuseUnsharedTable=true", "-s", gen.getAbsolutePath()));
        Set<File> classpath = new LinkedHashSet<>();
        if (processorJar != null) {
            options.addAll(Arrays.asList("-processorpath", processorJar));
            // The processor jar also goes on the classpath, as the class comment describes; a
            // LinkedHashSet keeps insertion order.
            classpath.add(new File(processorJar));
        }
        File empty = new File(tmp.getRoot(), "build/jrebel/empty");
        // The empty folder is created each time, since javac gets its path as the -sourcepath
        // value.
        Files.createDirectories(empty.toPath());
        options.addAll(Arrays.asList("-sourcepath", empty.getAbsolutePath()));
        return JavaCompiler.compile("test", sources, new LinkedHashSet<>(), classpath, new HashSet<>(),
                classes, options, "UTF-8", false, false, true, false);
    }

    /**
     * Drops the compilers JavaCompiler keeps per output folder, as a new Gradle daemon would start
     * without them.
     */
    private static void newCompilers() throws Exception {
        // Reflection reaches the private static COMPILER_CACHE, and clearing the map makes the
        // next compile start without a compiler for this output.
        Field cache = JavaCompiler.class.getDeclaredField("COMPILER_CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void write(String path, String source) throws IOException {
        Path file = src.toPath().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, source.getBytes(StandardCharsets.UTF_8));
        // the compiler tells changed sources by size and time in milliseconds
        Files.setLastModifiedTime(file, FileTime.fromMillis(clock += 2000));
    }

    private String generated(String path) throws IOException {
        return new String(Files.readAllBytes(new File(gen, path).toPath()), StandardCharsets.UTF_8);
    }

    private void snapshot() throws IOException {
        before = times();
    }

    /** Class files the last compile wrote or rewrote. */
    private Set<String> written() throws IOException {
        Map<String, FileTime> now = times();
        // An entry is dropped only when its time equals the earlier one. New class files have no
        // earlier entry, and null never equals a time, so they are kept.
        now.entrySet().removeIf(e -> e.getValue().equals(before.get(e.getKey())));
        return now.keySet();
    }

    private Set<String> classFiles() throws IOException {
        return times().keySet();
    }

    private Map<String, FileTime> times() throws IOException {
        Map<String, FileTime> times = new HashMap<>();
        try (Stream<Path> files = Files.walk(classes.toPath())) {
            // The stream is turned into an Iterable so the loop body can throw the IOException
            // from getLastModifiedTime, which a lambda could not.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                // Keys are paths relative to the classes folder, such as a/Lib.class, so they
                // match the names the tests assert.
                times.put(classes.toPath().relativize(file).toString(), Files.getLastModifiedTime(file));
            }
        }
        return times;
    }

    private static String jarOf(String className) throws Exception {
        // Finds the jar or folder the class was loaded from, which is how the Lombok jar on the
        // test classpath is found.
        return new File(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }
}
