/*
 * Checks the annotation-processor plugins of several libraries through the same round. Two classes
 * gain the library's annotation and the state is committed, serialized and restored. Next, a
 * body-only change must leave the plugin idle, and then a.A loses the annotation. loseAnnotation
 * drives that round and checks the recompile set. deleted then creates candidate generated files,
 * wipes what the plugin names for /src/a/A.java, and reports which files went. Plugins that follow
 * hierarchies are built on the shared cache; the aggregating and permission plugins take none.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.plugins.AnnotationProcessorPlugin;
import com.zt.jrebel.android.java.incremental.plugins.butterknife.ButterknifePlugin;
import com.zt.jrebel.android.java.incremental.plugins.dart.DartPlugin;
import com.zt.jrebel.android.java.incremental.plugins.epoxy.EpoxyPlugin;
import com.zt.jrebel.android.java.incremental.plugins.eventbus.EventbusPlugin;
import com.zt.jrebel.android.java.incremental.plugins.fragmentargs.FragmentArgsPlugin;
import com.zt.jrebel.android.java.incremental.plugins.mpermissions.MPermissionsPlugin;
import com.zt.jrebel.android.java.incremental.plugins.permissions.PermissionsPlugin;
import com.zt.jrebel.android.java.incremental.plugins.requery.RequeryPlugin;
import com.zt.jrebel.android.java.incremental.plugins.roboguice.RoboGuicePlugin;
import com.zt.shaded.okio.ByteString;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The processor plugins of the libraries, each driven through the rounds of the compiler.
 */
public class ProcessorPluginsTest extends PluginTestBase {

    /**
     * The rebuild step each plugin offers, either a constructor taking the cache and the bytes or
     * a static deserialize, so loseAnnotation can restore any plugin from its wire form.
     */
    interface Restore {
        AnnotationProcessorPlugin from(ByteString data) throws IOException;
    }

    /**
     * Builds a class with one member and a method m whose body can vary: source("A", "", "m();")
     * gives class a.A with no member and m calling itself.
     */
    private static String source(String name, String member, String body) {
        return "package a;\npublic class " + name + " {\n  " + member + "\n  void m() { " + body + " }\n}";
    }

    /**
     * a.A and a.B gain the library's annotation; the state goes through toWire and the restore
     * call the compiler makes; a change to a method body only leaves the restored plugin idle; a.A
     * loses the annotation and the classes to recompile for it are checked. Returns the plugin.
     */
    private AnnotationProcessorPlugin loseAnnotation(AnnotationProcessorPlugin plugin, Restore restore, String member,
                                                     Set<String> recompiled) throws Exception {
        // Both classes carry the annotation, so two classes are marked; the aggregating plugins
        // later expect both to be reprocessed.
        visit("/src/a/A.java", source("A", member, ""), plugin);
        visit("/src/a/B.java", source("B", member, ""), plugin);
        assertTrue(plugin.isActivated());
        // Commits the two marks as the baseline the restored plugin starts from.
        plugin.commit();

        // The plugin is replaced by the restored one, so every later step checks state that went
        // through toWire.
        plugin = restore.from(ByteString.of(plugin.toWire()));
        // Only the method body differs from the committed source, so the annotation data is
        // unchanged.
        visit("/src/a/A.java", source("A", member, "m();"), plugin);
        assertFalse(plugin.isActivated());

        // The member, and with it the annotation, is gone from a.A.
        visit("/src/a/A.java", source("A", "", ""), plugin);
        assertTrue(plugin.isActivated());
        // Per-class plugins expect only a.A; aggregating ones expect a.A and a.B.
        assertEquals(recompiled, recompileSet(plugin, "a.A"));
        return plugin;
    }

    /**
     * Makes the generated files under the processor output, wipes what the plugin names and
     * returns the files that went; the round is then committed.
     */
    private Set<String> deleted(AnnotationProcessorPlugin plugin, String... generated) throws Exception {
        Path procOutput = tmp.newFolder().toPath();
        for (String file : generated) {
            touch(procOutput, file);
        }
        // Only A.java is passed as the changed source, and an empty classes folder is used, so
        // only generated sources can go.
        wipe(plugin.getFilesToDelete(Collections.singleton(new File("/src/a/A.java"))), procOutput, tmp.newFolder().toPath());
        Set<String> gone = new HashSet<>();
        for (String file : generated) {
            // A file counts as deleted when it no longer exists after the wipe.
            if (!Files.exists(procOutput.resolve(file))) gone.add(file);
        }
        // Committing closes the round, so a later deleted call starts from the state after this
        // wipe.
        plugin.commit();
        return gone;
    }

    @Test
    public void hierarchyPluginsDeleteTheCompanionsOfAClassThatLostItsAnnotations() throws Exception {
        AnnotationProcessorPlugin butterknife = loseAnnotation(new ButterknifePlugin(cache),
                data -> new ButterknifePlugin(cache, data), "@butterknife.BindView(1) Object v;", set("a.A"));
        // All three naming patterns for A go; B's binding stays because B still has its
        // annotation, and A.java stays because it is not generated.
        assertEquals(set("a/A$$ViewInjector.java", "a/A$$ViewBinder.java", "a/A_ViewBinding.java"), deleted(butterknife,
                "a/A$$ViewInjector.java", "a/A$$ViewBinder.java", "a/A_ViewBinding.java", "a/B_ViewBinding.java", "a/A.java"));

        // "_EpoxyHelper" contains "_", so the order of the suffixes decides whether the helper goes.
        AnnotationProcessorPlugin epoxy = loseAnnotation(new EpoxyPlugin(cache),
                data -> new EpoxyPlugin(cache, data), "@com.airbnb.epoxy.EpoxyAttribute String title;", set("a.A"));
        // A_Other.java starts with "A_" yet stays, so the match is on the whole suffix and not on
        // the prefix.
        assertEquals(set("a/A_.java", "a/A_EpoxyHelper.java"),
                deleted(epoxy, "a/A_.java", "a/A_EpoxyHelper.java", "a/A_Other.java", "a/B_.java"));

        AnnotationProcessorPlugin dart = loseAnnotation(new DartPlugin(cache),
                data -> new DartPlugin(cache, data), "@com.f2prateek.dart.InjectExtra String id;", set("a.A"));
        // Only A's injector goes; B keeps its annotation.
        assertEquals(set("a/A$$ExtraInjector.java"), deleted(dart, "a/A$$ExtraInjector.java", "a/B$$ExtraInjector.java"));
        // Henson's annotation of the same package is not Dart's.
        visit("/src/a/C.java", "package a;\n@com.f2prateek.dart.HensonNavigable\npublic class C { }", dart);
        // Dart was committed inside deleted, so a class carrying only HensonNavigable must not
        // count as a change.
        assertFalse(dart.isActivated());
    }

    @Test
    public void hierarchyPluginFollowsAnImportedNestedSuperclassAndRollsBackToTheCommit() throws Exception {
        ButterknifePlugin plugin = new ButterknifePlugin(cache);
        // The annotated field sits in a nested class, whose binary name is a.Outer$Inner.
        String outer = "package a;\npublic class Outer {\n  public static class Inner { @butterknife.BindView(1) Object v; }\n}";
        visit("/src/a/Outer.java", outer, plugin);
        // Sub lives in another package and names its superclass only through the import
        // a.Outer.Inner, which the plugin must resolve to a.Outer$Inner.
        visit("/src/b/Sub.java", "package b;\nimport a.Outer.Inner;\n"
                + "public class Sub extends Inner { @butterknife.BindView(2) Object w; }", plugin);
        plugin.commit();

        // Visited before and after javac, then the build fails: the committed state is back.
        String unbound = outer.replace("@butterknife.BindView(1) Object v;", "");
        visit("/src/a/Outer.java", unbound, plugin);
        visit("/src/a/Outer.java", unbound, plugin);
        // Without the rollBack, the third visit would find the loss already recorded and stay
        // idle; after it, the committed marks are back and the loss is new again.
        plugin.rollBack();
        visit("/src/a/Outer.java", unbound, plugin);
        assertTrue(plugin.isActivated());

        Set<String> changed = set("a.Outer$Inner");
        // Sub is returned as the marked subclass of the changed class.
        assertEquals(set("b.Sub"), plugin.getExtraClassesToRecompile(changed));
        // The argument set is left unchanged; only the result holds the extra class.
        assertEquals(set("a.Outer$Inner"), changed);
    }

    @Test
    public void aggregatingPluginsReprocessEveryMarkedClass() throws Exception {
        // The cache knows no java.lang.String: an annotated parameter counts whatever its type.
        for (AnnotationProcessorPlugin plugin : new AnnotationProcessorPlugin[]{
                loseAnnotation(new EventbusPlugin(), EventbusPlugin::deserialize,
                        "@org.greenrobot.eventbus.Subscribe public void on(String event) { }", set("a.A", "a.B")),
                loseAnnotation(new RequeryPlugin(), RequeryPlugin::deserialize, "@io.requery.Key int id;", set("a.A", "a.B")),
                loseAnnotation(new RoboGuicePlugin(), RoboGuicePlugin::deserialize,
                        "void on(@roboguice.event.Observes String event) { }", set("a.A", "a.B"))}) {
            // These plugins name nothing to delete when no source has changed.
            assertTrue(plugin.getFilesToDelete(Collections.<File>emptySet()).isEmpty());
        }

        // FragmentArgs: the builder of a fragment that lost its arguments goes at once, the shared
        // injector once no fragment is left.
        String injector = "com/hannesdorfmann/fragmentargs/AutoFragmentArgInjector.java";
        AnnotationProcessorPlugin fragmentArgs = loseAnnotation(new FragmentArgsPlugin(), FragmentArgsPlugin::deserialize,
                "@com.hannesdorfmann.fragmentargs.annotation.Arg int id;", set("a.A", "a.B"));
        // Only A lost its argument, so ABuilder goes and the shared injector stays while B still
        // has one.
        assertEquals(set("a/ABuilder.java"), deleted(fragmentArgs, "a/ABuilder.java", "a/BBuilder.java", injector));
        // B now loses its argument as well, which leaves no fragment.
        visit("/src/a/B.java", source("B", "", ""), fragmentArgs);
        // With no fragment left, B's builder and the shared injector both go.
        assertEquals(set("a/BBuilder.java", injector), deleted(fragmentArgs, "a/BBuilder.java", injector));
    }

    @Test
    public void permissionPluginsReprocessAndDeleteForTheChangedClassOnly() throws Exception {
        AnnotationProcessorPlugin permissions = loseAnnotation(new PermissionsPlugin(), PermissionsPlugin::deserialize,
                "@permissions.dispatcher.NeedsPermission(\"android.permission.CAMERA\") void camera() { }", set("a.A"));
        // Only the dispatcher of the changed class goes; B's is kept.
        assertEquals(set("a/APermissionsDispatcher.java"),
                deleted(permissions, "a/APermissionsDispatcher.java", "a/BPermissionsDispatcher.java"));

        AnnotationProcessorPlugin mPermissions = loseAnnotation(new MPermissionsPlugin(), MPermissionsPlugin::deserialize,
                "@com.zhy.m.permission.PermissionGrant(1) void granted() { }", set("a.A"));
        // As with the dispatcher, only a.A's proxy is deleted.
        assertEquals(set("a/A$$PermissionProxy.java"),
                deleted(mPermissions, "a/A$$PermissionProxy.java", "a/B$$PermissionProxy.java"));
    }
}
