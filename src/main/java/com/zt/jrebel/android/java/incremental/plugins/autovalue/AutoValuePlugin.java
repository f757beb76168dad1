/*
 * Keeps five marker managers and uses them to pick extra classes to recompile and generated
 * sources to delete. The managers hold AutoValue classes, Moshi and Gson adapter classes, and
 * classes annotated as Moshi or Gson adapter factories. createClassInfoVisitor fills them by
 * running AutoValueClassVisitor and two GenericClassInfoVisitor instances together. commit,
 * rollBack, classNameRemoved and toWire each apply to all five managers, and the ByteString
 * constructor reads back the same five fields that toWire writes.
 */
package com.zt.jrebel.android.java.incremental.plugins.autovalue;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.MultiClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.AbstractProcessingPlugin;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.SiblingDeleteSpec;
import com.zt.jrebel.java.incremental.plugins.autovalue.AutoValuePluginData;
import com.zt.shaded.okio.ByteString;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks changes to classes with auto-value related annotations,
 * including the moshi and gson extensions.
 */
public class AutoValuePlugin extends AbstractProcessingPlugin {

    final static Logger log = LoggerFactory.getLogger(AutoValuePlugin.class);

    private final MarkedClassManager autoValueClasses;
    private final MarkedClassManager moshiClasses;
    private final MarkedClassManager moshiFactories;
    private final MarkedClassManager gsonClasses;
    private final MarkedClassManager gsonFactories;

    public AutoValuePlugin() {
        autoValueClasses = new MarkedClassManager();
        moshiClasses = new MarkedClassManager();
        moshiFactories = new MarkedClassManager();
        gsonClasses = new MarkedClassManager();
        gsonFactories = new MarkedClassManager();
    }

    /**
     * Each manager must be read from the field toWire writes it to, e.g. moshiFactories from
     * moshiFactoryClasses.
     */
    public AutoValuePlugin(ByteString data) throws IOException {
        AutoValuePluginData pluginData = AutoValuePluginData.ADAPTER.decode(data);
        autoValueClasses = new MarkedClassManager(pluginData.autoValueClasses);
        moshiClasses = new MarkedClassManager(pluginData.moshiClasses);
        moshiFactories = new MarkedClassManager(pluginData.moshiFactoryClasses);
        gsonClasses = new MarkedClassManager(pluginData.gsonClasses);
        gsonFactories = new MarkedClassManager(pluginData.gsonFactoryClasses);
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.AUTOVALUE;
    }

    @Override
    public boolean isActivated() {
        // The plugin is activated if any one of the five managers reports activation.
        return autoValueClasses.isActivated() ||
                moshiClasses.isActivated() ||
                moshiFactories.isActivated() ||
                gsonClasses.isActivated() ||
                gsonFactories.isActivated();
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        Set<String> extraGroups = new HashSet<>();
        // Example: if changed class a.Foo is an activated Moshi class, every globally marked Moshi
        // class and factory is added, plus a.Foo itself when it is globally marked as AutoValue;
        // the HashSet removes any overlap.
        for (String clazz : changedClasses) {
            // recompile a changed class if it is a globally marked auto-value class
            if (autoValueClasses.isGloballyMarked(clazz)) {
                extraGroups.add(clazz);
            }

            // recompile all moshi classes and factories if a moshi class or factory is activated
            if (moshiClasses.isActivated(clazz) || moshiFactories.isActivated(clazz)) {
                extraGroups.addAll(moshiClasses.getGloballyMarkedClasses());
                extraGroups.addAll(moshiFactories.getGloballyMarkedClasses());
            }

            // recompile all gson classes and factories if a gson class or factory is activated
            if (gsonClasses.isActivated(clazz) || gsonFactories.isActivated(clazz)) {
                extraGroups.addAll(gsonClasses.getGloballyMarkedClasses());
                extraGroups.addAll(gsonFactories.getGloballyMarkedClasses());
            }
        }

        return extraGroups;
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> filesToDelete = new ArrayList<>();

        // check if all moshi classes have been removed and delete the old-style AutoValueMoshiAdapterFactory
        if (!moshiClasses.getUnmarkedClasses().isEmpty() && moshiClasses.getGloballyMarkedClasses().isEmpty()) {
            filesToDelete.add(legacyFactoryDeleteSpec("com.ryanharter.auto.value.moshi.AutoValueMoshiAdapterFactory"));
        }

        // check if all gson classes have been removed and delete the old-style AutoValueGsonTypeAdapterFactory
        if (!gsonClasses.getUnmarkedClasses().isEmpty() && gsonClasses.getGloballyMarkedClasses().isEmpty()) {
            filesToDelete.add(legacyFactoryDeleteSpec("com.ryanharter.auto.value.gson.AutoValueGsonTypeAdapterFactory"));
        }

        // check if factory classes have been removed and delete AutoValueMoshi_<factory> and AutoValueGson_<factory>
        for (String removedFactory : moshiFactories.getUnmarkedClasses()) {
            filesToDelete.add(factoryDeleteSpec(removedFactory, "Moshi"));
        }
        for (String removedFactory : gsonFactories.getUnmarkedClasses()) {
            filesToDelete.add(factoryDeleteSpec(removedFactory, "Gson"));
        }

        // delete the appropriate AutoValue_<class> (and $AutoValue_<class>) files for files that have been modified
        Set<String> changedAutoValueClasses = new HashSet<>(autoValueClasses.getMarkedClasses().size() + autoValueClasses.getUnmarkedClasses().size());
        changedAutoValueClasses.addAll(autoValueClasses.getMarkedClasses());
        changedAutoValueClasses.addAll(autoValueClasses.getUnmarkedClasses());

        for (String clazz : changedAutoValueClasses) {
            filesToDelete.add(autoValueDeleteSpec(clazz));
        }

        return filesToDelete;
    }

    private DeleteSpec legacyFactoryDeleteSpec(String className) {
        return new SiblingDeleteSpec(className) {
            @Override
            public boolean shouldDelete(String simpleName, String filename) {
                // Matches only the factory's own source file, ignoring case.
                return filename.equalsIgnoreCase(simpleName + ".java");
            }
        };
    }

    private DeleteSpec factoryDeleteSpec(String className, String type) {
        return new SiblingDeleteSpec(className) {
            @Override
            public boolean shouldDelete(String simpleName, String filename) {
                return filename.equalsIgnoreCase("AutoValue" + type + "_" + simpleName + ".java");
            }
        };
    }

    private DeleteSpec autoValueDeleteSpec(String className) {
        return new SiblingDeleteSpec(className) {
            @Override
            public boolean shouldDelete(String simpleName, String filename) {
                // Unlike the other specs, this comparison is case-sensitive. Example for Foo:
                // "$$AutoValue_Foo.java" is stripped to "AutoValue_Foo.java" and matches, while
                // "autovalue_Foo.java" does not.
                String expected = "AutoValue_" + simpleName + ".java";
                // this can have multiple leading $ signs
                while (filename.startsWith("$")) {
                    filename = filename.substring(1);
                }

                return filename.equals(expected);
            }
        };
    }

    @Nullable
    @Override
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        // All three visitors see the same class; the generic visitors mark a class in
        // moshiFactories or gsonFactories when the matching factory annotation is present.
        return new MultiClassInfoVisitor(
                new AutoValueClassVisitor(className, autoValueClasses, moshiClasses, gsonClasses),
                new GenericClassInfoVisitor(className, moshiFactories, this, MOSHIADAPTERFACTORY_MATCHER),
                new GenericClassInfoVisitor(className, gsonFactories, this, TYPEADAPTERFACTORY_MATCHER)
        );
    }

    /**
     * Static fields are initialized when the class loads, before any instance can call
     * createClassInfoVisitor, so declaring them after that method still works.
     */
    private static final AnnotationMatcher MOSHIADAPTERFACTORY_MATCHER = AnnotationMatchers.specific("com.ryanharter.auto.value.moshi.MoshiAdapterFactory");
    private static final AnnotationMatcher TYPEADAPTERFACTORY_MATCHER = AnnotationMatchers.specific("com.ryanharter.auto.value.gson.GsonTypeAdapterFactory");

    /**
     * Nothing to prepare, because all state lives in the marker managers.
     */
    @Override
    public void initialPostProcess() {
        // do nothing
    }

    @Override
    public void commit() {
        // commit and rollBack must each cover all five managers to keep them in step with one
        // another.
        autoValueClasses.commit();
        moshiClasses.commit();
        moshiFactories.commit();
        gsonClasses.commit();
        gsonFactories.commit();
    }

    @Override
    public void rollBack() {
        autoValueClasses.rollBack();
        moshiClasses.rollBack();
        moshiFactories.rollBack();
        gsonClasses.rollBack();
        gsonFactories.rollBack();
    }

    @Override
    public void classNameRemoved(String className) {
        // Each manager drops the name, so a removed class leaves no mark in any of the five.
        moshiClasses.removeMarkedClass(className);
        moshiFactories.removeMarkedClass(className);
        autoValueClasses.removeMarkedClass(className);
        gsonClasses.removeMarkedClass(className);
        gsonFactories.removeMarkedClass(className);
    }

    @Override
    public byte[] toWire() {
        return new AutoValuePluginData.Builder()
                .autoValueClasses(autoValueClasses.toWire())
                .moshiClasses(moshiClasses.toWire())
                .moshiFactoryClasses(moshiFactories.toWire())
                .gsonClasses(gsonClasses.toWire())
                .gsonFactoryClasses(gsonFactories.toWire())
                .build()
                .encode();
    }
}
