/*
 * Gives the plugin tests one shared parser cache and temporary folder, and drives a source through
 * the same steps the compiler uses before plugins see it. visit parses one source, updates the
 * class nodes in the cache, collects class, field, method and constructor infos, and then replays
 * them to every plugin given. Because the cache lives as long as the test instance, each visit
 * sees the classes and path mappings of earlier visits. recompileSet, wipe and touch cover the
 * later stages of a round: growing the recompile set, deleting generated files, and creating files
 * to delete.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.javaparser.JavaParserConstructorInfo;
import com.zt.jrebel.android.java.incremental.info.javaparser.JavaParserFieldInfo;
import com.zt.jrebel.android.java.incremental.info.javaparser.JavaParserMethodInfo;
import com.zt.jrebel.android.java.incremental.info.javaparser.JavaSourceInfoCollector;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationProcessorPlugin;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.PluginAdapter;
import com.zt.jrebel.android.java.incremental.plugins.PluginMultiVisitor;
import com.zt.jrebel.android.java.incremental.plugins.PrimaryVisitor;
import com.zt.jrebel.android.java.incremental.plugins.WipeUtil;
import com.zt.shaded.com.github.javaparser.JavaParser;
import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the plugin tests: sources parsed with the relocated JavaParser and visited as
 * JavaIncrementalCompiler's runProcOnly and visitJavaSource do: class nodes updated, PrimaryVisitor
 * feeding the info collector, then each plugin's class-info visitor per class, top-level class
 * mapped last.
 */
public abstract class PluginTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One cache per test instance: every visit adds to it, so the order of visits within a test
     * decides what a later source can resolve.
     */
    protected final ParserCache cache = new ParserCache(false);

    protected static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    protected static CompilationUnit parse(String source) throws Exception {
        return JavaParser.parse(new StringReader(source), true);
    }

    protected void visit(String path, String source, AnnotationProcessorPlugin... plugins) throws Exception {
        JavaSourceFile file = new JavaSourceFile(new File(path), parse(source));
        TypeResolver resolver = new TypeResolver(cache);
        // Class nodes are updated before the collector runs, so the resolver and the plugins'
        // hierarchy lookups already see the classes of this file.
        ClassNodeUpdater.updateClassNodes(Collections.singletonList(file), cache, resolver);
        JavaSourceInfoCollector collector = new JavaSourceInfoCollector(resolver);
        // The multi-visitor wraps only the collector; the plugins are not fed by PrimaryVisitor
        // but replayed from the collected infos below.
        PluginAdapter multiVisitor = PluginMultiVisitor.of(Collections.<PluginAdapter>singletonList(collector));
        // preProcess, the AST visit and postProcess must run in this order around the same
        // location for the collector to record the file's classes.
        multiVisitor.preProcess(file.getLocation());
        new PrimaryVisitor(multiVisitor).visit(file.getAST(), null);
        multiVisitor.postProcess(file.getLocation());
        // Every class the collector found is replayed, nested ones included, so a plugin also sees
        // a class such as a.Child$Holder.
        for (JavaSourceInfoCollector.ClassInfoWrapper wrapper : collector.getAllClassInfos()) {
            for (AnnotationProcessorPlugin plugin : plugins) {
                // Each plugin gets a fresh visitor per class, fed in a fixed order: class info,
                // then fields, methods and constructors, then postProcess.
                ClassInfoVisitor visitor = plugin.createClassInfoVisitor(wrapper.classInfo.getClassName());
                visitor.visitClassInfo(wrapper.classInfo);
                for (JavaParserFieldInfo fi : wrapper.fieldInfos) {
                    visitor.visitFieldInfo(fi);
                }
                for (JavaParserMethodInfo mi : wrapper.methodInfos) {
                    visitor.visitMethodInfo(mi);
                }
                for (JavaParserConstructorInfo ci : wrapper.constructorInfos) {
                    visitor.visitConstructorInfo(ci);
                }
                visitor.postProcess();
            }
            // The mapping is recorded only after all plugins have seen the class, for every class
            // in the file.
            cache.addJavaSourcePathToClassName(path, wrapper.classInfo.getClassName());
        }
    }

    /**
     * JavaIncrementalCompiler's fixed point over getExtraClassesToRecompile.
     */
    protected static Set<String> recompileSet(AnnotationProcessorPlugin plugin, String... changed) {
        // set() builds a new set, so the changed names passed in are not mutated; the plugin does
        // receive this growing set itself.
        Set<String> deps = set(changed);
        int size;
        // Repeats until a pass adds nothing: with changed {a.Base} and a plugin returning
        // {a.Child}, the size goes 1 to 2, the next pass adds nothing and the loop stops at 2.
        do {
            size = deps.size();
            deps.addAll(plugin.getExtraClassesToRecompile(deps));
        } while (size != deps.size());
        return deps;
    }

    protected Set<String> wipe(List<DeleteSpec> specs, Path procOutput, Path classes) throws Exception {
        // Each call starts WipeUtil in a fresh folder and commits right after, so the test sees
        // the wipe as a finished round.
        WipeUtil.begin(tmp.newFolder().toPath());
        Set<String> wiped = WipeUtil.wipeAllBySpecs(specs, procOutput, classes);
        WipeUtil.commit();
        return wiped;
    }

    protected static Path touch(Path root, String relative) throws Exception {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        // A single byte is enough; the tests only check whether the files exist.
        return Files.write(file, new byte[]{1});
    }
}
