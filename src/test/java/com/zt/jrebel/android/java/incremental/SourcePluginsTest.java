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
import com.zt.jrebel.android.java.incremental.plugins.autoservice.AutoServicePlugin;
import com.zt.jrebel.android.java.incremental.plugins.icepick.IcepickPlugin;
import com.zt.shaded.com.github.javaparser.JavaParser;
import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zt.shaded.com.github.javaparser.ast.body.BodyDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zt.shaded.okio.ByteString;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sources parsed with the relocated JavaParser and visited as JavaIncrementalCompiler's runProcOnly
 * and visitJavaSource do: class nodes updated, PrimaryVisitor feeding the info collector, then
 * each plugin's class-info visitor per class, top-level class mapped last.
 */
public class SourcePluginsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final ParserCache cache = new ParserCache(false);

    static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static CompilationUnit parse(String source) throws Exception {
        return JavaParser.parse(new StringReader(source), true);
    }

    void visit(String path, String source, AnnotationProcessorPlugin... plugins) throws Exception {
        JavaSourceFile file = new JavaSourceFile(new File(path), parse(source));
        TypeResolver resolver = new TypeResolver(cache);
        ClassNodeUpdater.updateClassNodes(Collections.singletonList(file), cache, resolver);
        JavaSourceInfoCollector collector = new JavaSourceInfoCollector(resolver);
        PluginAdapter multiVisitor = PluginMultiVisitor.of(Collections.<PluginAdapter>singletonList(collector));
        multiVisitor.preProcess(file.getLocation());
        new PrimaryVisitor(multiVisitor).visit(file.getAST(), null);
        multiVisitor.postProcess(file.getLocation());
        for (JavaSourceInfoCollector.ClassInfoWrapper wrapper : collector.getAllClassInfos()) {
            for (AnnotationProcessorPlugin plugin : plugins) {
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
            cache.addJavaSourcePathToClassName(path, wrapper.classInfo.getClassName());
        }
    }

    /**
     * JavaIncrementalCompiler's fixed point over getExtraClassesToRecompile.
     */
    static Set<String> recompileSet(AnnotationProcessorPlugin plugin, String... changed) {
        Set<String> deps = set(changed);
        int size;
        do {
            size = deps.size();
            deps.addAll(plugin.getExtraClassesToRecompile(deps));
        } while (size != deps.size());
        return deps;
    }

    Set<String> wipe(List<DeleteSpec> specs, Path procOutput, Path classes) throws Exception {
        WipeUtil.begin(tmp.newFolder().toPath());
        Set<String> wiped = WipeUtil.wipeAllBySpecs(specs, procOutput, classes);
        WipeUtil.commit();
        return wiped;
    }

    static Path touch(Path root, String relative) throws Exception {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.write(file, new byte[]{1});
    }

    @Test
    public void typeResolverFindsImportsSamePackageJavaLangAndNestedTypes() throws Exception {
        for (String known : Arrays.asList("java.lang.String", "java.util.List", "java.util.Map", "java.util.Map$Entry",
                "a.Same", "a.Same$Inner", "c.Star")) {
            cache.addNonReloadableClass(known);
        }
        CompilationUnit cu = parse("package a;\nimport java.util.List;\nimport java.util.Map;\nimport c.*;\n"
                + "class Host { class Nested { Nested n; }\n"
                + "  List<String> list; String s; Same same; Same.Inner inner; Map.Entry entry; Star star; Unknown u; }");
        TypeDeclaration host = cu.getTypes().get(0);
        TypeResolver resolver = new TypeResolver(cache);
        List<String> resolved = new ArrayList<>();
        for (BodyDeclaration member : host.getMembers()) {
            if (member instanceof FieldDeclaration) {
                resolved.add(resolver.resolve((FieldDeclaration) member, ((FieldDeclaration) member).getType()));
            }
        }
        assertEquals(Arrays.asList("java.util.List", "java.lang.String", "a.Same", "a.Same$Inner", "java.util.Map$Entry",
                "c.Star", null), resolved);

        TypeDeclaration nested = (TypeDeclaration) host.getMembers().get(0);
        FieldDeclaration inNested = (FieldDeclaration) nested.getMembers().get(0);
        assertEquals("a.Host$Nested", resolver.resolve(inNested, inNested.getType()));
        assertEquals("a.Host$Nested", ClassNodeUpdater.buildFqcn(nested));
    }

    @Test
    public void icepickRecompilesMarkedHierarchyAndDeletesStaleHelper() throws Exception {
        IcepickPlugin plugin = new IcepickPlugin(cache);
        String base = "package a;\nimport icepick.State;\npublic class Base {\n  @State int x;\n  void m() { }\n}";
        visit("/src/a/Base.java", base, plugin);
        visit("/src/a/Child.java", "package a;\npublic class Child extends Base { @icepick.State String s;\n"
                + "  static class Holder { @icepick.State int h; } }", plugin);
        visit("/src/a/Plain.java", "package a;\npublic class Plain extends Base { }", plugin);
        visit("/src/a/Other.java", "package a;\nimport icepick.State;\npublic class Other { @State int y; }", plugin);
        assertEquals("a.Child", cache.getClassNameFromJavaSourcePath("/src/a/Child.java"));
        assertEquals("/src/a/Child.java", cache.getSourcePathFromClassName("a.Child$Holder"));
        plugin.commit();

        // Restored as after a restart; a change to a method body only does not activate the plugin.
        plugin = new IcepickPlugin(cache, ByteString.of(plugin.toWire()));
        visit("/src/a/Base.java", base.replace("void m() { }", "void m() { m(); }"), plugin);
        assertFalse(plugin.isActivated());

        visit("/src/a/Base.java", base.replace("int x;", "int x;\n  @State long z;"), plugin);
        assertTrue(plugin.isActivated());
        assertEquals(set("a.Base", "a.Child"), recompileSet(plugin, "a.Base"));
        plugin.commit();

        Path procOutput = tmp.newFolder("proc").toPath();
        Path classes = tmp.newFolder("classes").toPath();
        touch(procOutput, "a/Child$$Icepick.java");
        touch(classes, "a/Child$$Icepick.class");
        touch(procOutput, "a/Base$$Icepick.java");
        visit("/src/a/Child.java", "package a;\npublic class Child extends Base { String s; }", plugin);
        List<DeleteSpec> specs = plugin.getFilesToDelete(Collections.singleton(new File("/src/a/Child.java")));
        assertEquals(set(classes.resolve("a/Child$$Icepick.class").toString()), wipe(specs, procOutput, classes));
        assertFalse(Files.exists(procOutput.resolve("a/Child$$Icepick.java")));
        assertTrue(Files.exists(procOutput.resolve("a/Base$$Icepick.java")));
        plugin.commit();
    }

    @Test
    public void autoServiceDeletesServiceFileOfRemovedAnnotation() throws Exception {
        AutoServicePlugin plugin = new AutoServicePlugin();
        visit("/src/a/Service.java", "package a;\npublic interface Service { }", plugin);
        visit("/src/a/Impl.java", "package a;\nimport com.google.auto.service.AutoService;\n"
                + "@AutoService(Service.class)\npublic class Impl implements Service { }", plugin);
        assertTrue(plugin.isActivated());
        plugin.commit();
        plugin = AutoServicePlugin.deserialize(ByteString.of(plugin.toWire()));

        Path classes = tmp.newFolder("classes").toPath();
        Path serviceFile = touch(classes, "META-INF/services/a.Service");
        visit("/src/a/Impl.java", "package a;\npublic class Impl implements Service { }", plugin);
        assertTrue(plugin.isActivated());
        wipe(plugin.getFilesToDelete(Collections.<File>emptySet()), tmp.newFolder("proc").toPath(), classes);
        assertFalse(Files.exists(serviceFile));
    }
}
