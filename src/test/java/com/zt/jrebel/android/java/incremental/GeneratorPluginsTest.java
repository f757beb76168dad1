/*
 * Checks the plugins for annotation processors that generate per-class files and one aggregate
 * file. Each test visits sources, commits, rebuilds the plugin from toWire, then makes the change
 * the plugin must notice. It asserts three things: whether the plugin activates, which classes
 * recompileSet lists, and which generated files the plugin's delete specs remove from a processor
 * output. visit, recompileSet, set, touch, wipe, cache and tmp come from PluginTestBase. The
 * overall pattern: a change to an unmarked class never activates a plugin. Removing a marker
 * recompiles every marked class and deletes the generated files of that class plus any aggregate
 * file.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.plugins.AnnotationProcessorPlugin;
import com.zt.jrebel.android.java.incremental.plugins.dagger1.Dagger1Plugin;
import com.zt.jrebel.android.java.incremental.plugins.dagger2.Dagger2Plugin;
import com.zt.jrebel.android.java.incremental.plugins.databinding.DataBindingPlugin;
import com.zt.jrebel.android.java.incremental.plugins.dbflow.DBFlowPlugin;
import com.zt.jrebel.android.java.incremental.plugins.henson.HensonPlugin;
import com.zt.jrebel.android.java.incremental.plugins.parceler.ParcelerPlugin;
import com.zt.jrebel.android.java.incremental.plugins.realm.RealmPlugin;
import com.zt.shaded.okio.ByteString;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plugins of the processors that generate per-class and aggregate code (Parceler, Dagger, Henson,
 * Realm, DataBinding, DBFlow), driven as SourcePluginsTest drives plugins: each is committed and
 * restored from toWire before the change it has to notice.
 */
public class GeneratorPluginsTest extends PluginTestBase {

    /**
     * Shorthand for a run with no source files, which is enough for plugins whose delete specs do
     * not depend on the run's sources.
     */
    private Set<String> deleted(AnnotationProcessorPlugin plugin, String... generated) throws Exception {
        return deleted(plugin, Collections.<File>emptySet(), generated);
    }

    /**
     * Creates the generated files in a fresh processor output and returns those the plugin's
     * delete specs for the sources of the run remove.
     */
    private Set<String> deleted(AnnotationProcessorPlugin plugin, Set<File> sources, String... generated) throws Exception {
        // Each call gets a fresh folder, so files left by an earlier call cannot change the
        // result.
        Path procOutput = tmp.newFolder().toPath();
        for (String file : generated) {
            // The generated files only need to exist, since the check is whether they survive the
            // wipe.
            touch(procOutput, file);
        }
        // The plugin's specs for this run are applied to procOutput, with a second fresh folder as
        // the other path wipe takes.
        wipe(plugin.getFilesToDelete(sources), procOutput, tmp.newFolder().toPath());
        Set<String> gone = new HashSet<>();
        // Only the files passed in are checked, so a file the plugin would delete but the test
        // never created is not reported.
        for (String file : generated) {
            if (!Files.exists(procOutput.resolve(file))) {
                gone.add(file);
            }
        }
        return gone;
    }

    @Test
    public void parcelerRunsEveryParcelClassAndDeletesWrapperOfUnmarkedClass() throws Exception {
        ParcelerPlugin plugin = new ParcelerPlugin(cache);
        String a = "package a;\nimport org.parceler.Parcel;\n@Parcel public class A { int x; }";
        visit("/src/a/A.java", a, plugin);
        visit("/src/a/B.java", "package a;\nimport org.parceler.Parcel;\n@Parcel public class B { }", plugin);
        visit("/src/a/Plain.java", "package a;\npublic class Plain { }", plugin);
        plugin.commit();
        plugin = ParcelerPlugin.deserialize(cache, ByteString.of(plugin.toWire()));

        // Plain never carried @Parcel, so changing it leaves the plugin inactive.
        visit("/src/a/Plain.java", "package a;\npublic class Plain { int y; }", plugin);
        assertFalse(plugin.isActivated());
        // A plain new field changes the wrapper, and the run lists every parcel class.
        visit("/src/a/A.java", a.replace("int x;", "int x, y;"), plugin);
        assertTrue(plugin.isActivated());
        // A change to one parcel class lists every parcel class, because the aggregate
        // Parceler$$Parcels file covers all of them.
        assertEquals(set("a.A", "a.B"), recompileSet(plugin, "a.A"));
        // A still carries @Parcel, so its own wrapper survives and only the aggregate file is
        // removed.
        assertEquals(set("org/parceler/Parceler$$Parcels.java"),
                deleted(plugin, "org/parceler/Parceler$$Parcels.java", "a/A$$Parcelable.java"));
        plugin.commit();

        // Dropping @Parcel from A still puts A in the run, and now A's wrapper goes too. B's
        // wrapper stays because B is still marked.
        visit("/src/a/A.java", "package a;\npublic class A { int x; }", plugin);
        assertEquals(set("a.A", "a.B"), recompileSet(plugin, "a.A"));
        assertEquals(set("org/parceler/Parceler$$Parcels.java", "a/A$$Parcelable.java"),
                deleted(plugin, "org/parceler/Parceler$$Parcels.java", "a/A$$Parcelable.java", "a/B$$Parcelable.java"));
    }

    @Test
    public void dagger1RunsEveryModuleAndDeletesAdapterOfUnmarkedClass() throws Exception {
        Dagger1Plugin plugin = new Dagger1Plugin(cache);
        visit("/src/b/AppModule.java", "package b;\nimport dagger.Module;\n"
                + "@Module(injects = Act.class) public class AppModule { }", plugin);
        visit("/src/b/Act.java", "package b;\nimport javax.inject.Inject;\npublic class Act { @Inject String s; }", plugin);
        plugin.commit();
        plugin = Dagger1Plugin.deserialize(cache, ByteString.of(plugin.toWire()));

        // Removing @Inject from Act's only field unmarks it, which activates the plugin and brings
        // in the module that names Act in injects.
        visit("/src/b/Act.java", "package b;\npublic class Act { String s; }", plugin);
        assertTrue(plugin.isActivated());
        assertEquals(set("b.Act", "b.AppModule"), recompileSet(plugin, "b.Act"));
        // Act's inject adapter is deleted, but the module adapter stays because AppModule is still
        // annotated.
        assertEquals(set("b/Act$$InjectAdapter.java"),
                deleted(plugin, "b/Act$$InjectAdapter.java", "b/AppModule$$ModuleAdapter.java"));
    }

    @Test
    public void dagger2TellsWhenInjectedMembersChangeAndRunsEveryComponent() throws Exception {
        Dagger2Plugin plugin = new Dagger2Plugin(cache);
        String act = "package c;\nimport javax.inject.Inject;\npublic class Act {\n  @Inject Foo foo;\n  void m() { }\n}";
        String foo = "package c;\nimport javax.inject.Inject;\npublic class Foo { @Inject Foo() { } }";
        visit("/src/c/Act.java", act, plugin);
        visit("/src/c/Foo.java", foo, plugin);
        visit("/src/c/AppComponent.java", "package c;\nimport dagger.Component;\n"
                + "@Component public interface AppComponent { void inject(Act act); }", plugin);
        plugin.commit();
        // The members come back with the state: the unchanged injected field is no change.
        plugin = Dagger2Plugin.deserialize(cache, ByteString.of(plugin.toWire()));
        // Restored from the wire form, the plugin still knows Act's injected field, so a body-only
        // change neither activates it nor counts as a members change.
        visit("/src/c/Act.java", act.replace("void m() { }", "void m() { m(); }"), plugin);
        assertFalse(plugin.isActivated());
        assertFalse(plugin.isMembersChanged());

        // Constructor injection is no members injection.
        visit("/src/c/Foo.java", foo.replace("Foo() {", "Foo(Act act) {"), plugin);
        assertTrue(plugin.isActivated());
        assertFalse(plugin.isMembersChanged());
        assertEquals(set("c.Foo", "c.AppComponent"), recompileSet(plugin, "c.Foo"));
        // rollBack drops the uncommitted change, so the next visit compares against the committed
        // state, not the constructor edit.
        plugin.rollBack();

        // Adding a second @Inject field changes Act's injected members.
        visit("/src/c/Act.java", act.replace("void m()", "@Inject Foo bar;\n  void m()"), plugin);
        assertTrue(plugin.isMembersChanged());
        // Dagger does not generate what is already there, so the run's marked classes lose theirs.
        assertEquals(set("c/Act_MembersInjector.java"), deleted(plugin, Collections.singleton(new File("/src/c/Act.java")),
                "c/Act_MembersInjector.java", "c/Foo_Factory.java"));
        // Committing clears the members-changed flag.
        plugin.commit();
        assertFalse(plugin.isMembersChanged());

        // Removing a class that had injected members counts as a members change on its own.
        plugin.classNameRemoved("c.Act");
        assertTrue(plugin.isMembersChanged());
        // Foo loses its @Inject constructor. Both per-class files are then deleted, but
        // DaggerAppComponent stays because the component is still annotated.
        visit("/src/c/Foo.java", "package c;\npublic class Foo { }", plugin);
        assertEquals(set("c/Act_MembersInjector.java", "c/Foo_Factory.java"), deleted(plugin,
                "c/Act_MembersInjector.java", "c/Foo_Factory.java", "c/DaggerAppComponent.java"));
    }

    @Test
    public void hensonRunsEveryMarkedClassAndDeletesIntentBuilderOfUnmarkedClass() throws Exception {
        HensonPlugin plugin = new HensonPlugin();
        visit("/src/d/A.java", "package d;\nimport com.f2prateek.dart.InjectExtra;\n"
                + "public class A { @InjectExtra String s; }", plugin);
        visit("/src/d/B.java", "package d;\nimport com.f2prateek.dart.HensonNavigable;\n"
                + "@HensonNavigable public class B { }", plugin);
        plugin.commit();
        plugin = new HensonPlugin(ByteString.of(plugin.toWire()));

        // A loses its only @InjectExtra field, which unmarks it. Every marked class, including the
        // @HensonNavigable B, is listed, and only A's intent builder is deleted.
        visit("/src/d/A.java", "package d;\npublic class A { String s; }", plugin);
        assertTrue(plugin.isActivated());
        assertEquals(set("d.A", "d.B"), recompileSet(plugin, "d.A"));
        assertEquals(set("d/A$$IntentBuilder.java"), deleted(plugin, "d/A$$IntentBuilder.java", "d/B$$IntentBuilder.java"));
    }

    @Test
    public void realmFindsModelsByAnnotationSuperclassOrInterfaceAndDeletesProxiesInRealmPackage() throws Exception {
        RealmPlugin plugin = new RealmPlugin();
        String dog = "package e;\nimport io.realm.RealmObject;\npublic class Dog extends RealmObject { }";
        // The three models are found in three different ways: Dog by superclass, Cat by interface,
        // Bird by annotation. Zoo is a @RealmModule.
        visit("/src/e/Dog.java", dog, plugin);
        visit("/src/e/Cat.java", "package e;\nimport io.realm.RealmModel;\npublic class Cat implements RealmModel { }", plugin);
        visit("/src/e/Bird.java", "package e;\nimport io.realm.annotations.RealmClass;\n@RealmClass public class Bird { }", plugin);
        visit("/src/e/Zoo.java", "package e;\nimport io.realm.annotations.RealmModule;\n@RealmModule(classes = Dog.class) public class Zoo { }", plugin);
        visit("/src/e/Plain.java", "package e;\npublic class Plain { }", plugin);
        plugin.commit();
        plugin = new RealmPlugin(ByteString.of(plugin.toWire()));

        // Plain matches none of these three ways, so changing it leaves the plugin inactive.
        visit("/src/e/Plain.java", "package e;\npublic class Plain { int x; }", plugin);
        assertFalse(plugin.isActivated());
        // Removing the superclass unmarks Dog, and the run lists every model and the module.
        visit("/src/e/Dog.java", dog.replace(" extends RealmObject", ""), plugin);
        assertTrue(plugin.isActivated());
        assertEquals(set("e.Dog", "e.Cat", "e.Bird", "e.Zoo"), recompileSet(plugin, "e.Dog"));
        // Only Dog's two proxy files are deleted from the io/realm package. Cat's proxy and the
        // default mediator stay.
        assertEquals(set("io/realm/DogRealmProxy.java", "io/realm/DogRealmProxyInterface.java"), deleted(plugin,
                "io/realm/DogRealmProxy.java", "io/realm/DogRealmProxyInterface.java", "io/realm/CatRealmProxy.java",
                "io/realm/DefaultRealmModuleMediator.java"));
    }

    @Test
    public void dbFlowKeepsModuleNameForTheHolderAndDeletesTableOfUnmarkedClass() throws Exception {
        // The targetModuleName argument "Lib" becomes the prefix of the database holder's name, as
        // the holder path below shows.
        DBFlowPlugin plugin = new DBFlowPlugin(cache, Collections.singletonMap("targetModuleName", "Lib"));
        visit("/src/f/Item.java", "package f;\nimport com.raizlabs.android.dbflow.annotation.PrimaryKey;\n"
                + "import com.raizlabs.android.dbflow.annotation.Table;\n"
                + "@Table(database = Db.class) public class Item { @PrimaryKey long id; }", plugin);
        visit("/src/f/Db.java", "package f;\nimport com.raizlabs.android.dbflow.annotation.Database;\n"
                + "@Database(name = \"db\", version = 1) public class Db { }", plugin);
        plugin.commit();
        plugin = DBFlowPlugin.deserialize(ByteString.of(plugin.toWire()), cache);

        String holder = "com/raizlabs/android/dbflow/config/LibGeneratedDatabaseHolder.java";
        // Item loses @Table, so Item and Db are recompiled and Item_Table is deleted. The holder
        // stays because Db still carries @Database.
        visit("/src/f/Item.java", "package f;\npublic class Item { long id; }", plugin);
        assertEquals(set("f.Item", "f.Db"), recompileSet(plugin, "f.Item"));
        assertEquals(set("f/Item_Table.java"), deleted(plugin, "f/Item_Table.java", holder));
        // Once Db loses @Database too, the holder is also deleted.
        visit("/src/f/Db.java", "package f;\npublic class Db { }", plugin);
        assertEquals(set("f/Item_Table.java", holder), deleted(plugin, "f/Item_Table.java", holder));

        // Only a change to targetModuleName asks for a recompile; any other processor argument
        // does not.
        assertTrue(plugin.recomileOnProcessorArgsChanges(Collections.singletonList("targetModuleName")));
        assertFalse(plugin.recomileOnProcessorArgsChanges(Collections.singletonList("other")));
    }

    @Test
    public void dataBindingRunsEveryMarkedClassAndRecompilesOnItsArguments() throws Exception {
        // The same arguments and processor output folder are passed both to the new plugin and to
        // the restored one.
        Map<String, String> args = Collections.singletonMap("android.databinding.minApi", "16");
        Path procOutput = tmp.newFolder("proc").toPath();
        DataBindingPlugin plugin = new DataBindingPlugin(cache, args, procOutput);
        String model = "package g;\nimport android.databinding.Bindable;\n"
                + "public class Model { @Bindable public String getName() { return null; } }";
        visit("/src/g/Model.java", model, plugin);
        visit("/src/g/Adapters.java", "package g;\nimport android.databinding.BindingAdapter;\n"
                + "public class Adapters { @BindingAdapter(\"text\") public static void text(Object v, String s) { } }", plugin);
        plugin.commit();
        plugin = new DataBindingPlugin(cache, args, ByteString.of(plugin.toWire()), procOutput);

        // Adding a second @Bindable getter activates the plugin, and the run lists every class
        // with a data binding annotation.
        visit("/src/g/Model.java", model.replace("} }", "}\n  @Bindable public int getAge() { return 0; } }"), plugin);
        assertTrue(plugin.isActivated());
        assertEquals(set("g.Model", "g.Adapters"), recompileSet(plugin, "g.Model"));
        // As with DBFlow, a recompile is asked for only when the plugin's own argument changes.
        assertTrue(plugin.recomileOnProcessorArgsChanges(Collections.singletonList("android.databinding.minApi")));
        assertFalse(plugin.recomileOnProcessorArgsChanges(Collections.singletonList("other")));
    }
}
