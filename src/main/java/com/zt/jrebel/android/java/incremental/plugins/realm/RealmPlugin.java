/*
 * Keeps two independent sets of marks, models and modules, directly on AbstractProcessingPlugin
 * and with no metadata. One visitor per class updates both: the generic visitor marks modules by
 * RealmModule, and the override marks models by annotation, superclass or interface. isActivated,
 * commit, rollBack, classNameRemoved and toWire each act on both sets. getExtraClassesToRecompile
 * returns every globally marked model and module that is not already changing. getFilesToDelete
 * maps unmarked classes to files in the io.realm package.
 */
package com.zt.jrebel.android.java.incremental.plugins.realm;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.AbstractProcessingPlugin;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.SiblingDeleteSpec;
import com.zt.shaded.okio.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks Realm models (annotated with RealmClass, extending RealmObject or implementing
 * RealmModel) and modules (annotated with RealmModule). Each model gets io.realm.XRealmProxy and
 * XRealmProxyInterface; the mediators of the modules, DefaultRealmModuleMediator included, list
 * the models of the processor's run, so any change brings in every model and module.
 */
public class RealmPlugin extends AbstractProcessingPlugin {

    private static final AnnotationMatcher MODEL_MATCHER = AnnotationMatchers.specific("io.realm.annotations.RealmClass");
    private static final AnnotationMatcher MODULE_MATCHER = AnnotationMatchers.specific("io.realm.annotations.RealmModule");

    /**
     * Classes whose RealmProxy and RealmProxyInterface files are deleted once they are unmarked.
     */
    private final MarkedClassManager models;
    /**
     * Classes annotated with RealmModule, whose Mediator file is deleted once they are unmarked.
     */
    private final MarkedClassManager modules;

    public RealmPlugin() {
        models = new MarkedClassManager();
        modules = new MarkedClassManager();
    }

    /**
     * Restores only the two sets from RealmPluginData, which is all that toWire saves.
     */
    public RealmPlugin(ByteString data) throws IOException {
        RealmPluginData pluginData = RealmPluginData.ADAPTER.decode(data);
        models = new MarkedClassManager(pluginData.models);
        modules = new MarkedClassManager(pluginData.modules);
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.REALM;
    }

    /**
     * Like AutoValuePlugin, every visit of a model or module marks it again: the generated proxy
     * follows every field of the model.
     */
    @Nullable
    @Override
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        // The generic visitor gets modules and MODULE_MATCHER, so modules receive the standard
        // handling while models are set by hand below.
        return new GenericClassInfoVisitor(className, modules, this, MODULE_MATCHER) {
            @Override
            public void visitClassInfo(ClassInfo ci) {
                super.visitClassInfo(ci);
                // Any of three conditions makes a model; the superclass test compares the exact
                // name io.realm.RealmObject. False is passed too, so a class that matches none of
                // the three is unmarked on this visit.
                models.setMarked(className, ci.hasAnnotation(MODEL_MATCHER)
                        || "io.realm.RealmObject".equals(ci.getSuperClassName())
                        || ci.implementsInterface("io.realm.RealmModel"));
            }
        };
    }

    @Override
    public boolean isActivated() {
        return models.isActivated() || modules.isActivated();
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        // Not gated on activation. Example: models {A, B}, modules {M}, changed {A} gives {B, M}.
        Set<String> ret = new HashSet<>(models.getGloballyMarkedClasses());
        ret.addAll(modules.getGloballyMarkedClasses());
        ret.removeAll(changedClasses);
        return ret;
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        for (String model : models.getUnmarkedClasses()) {
            // An unmarked model loses both proxy files; an unmarked module a.MyModule loses
            // io/realm/MyModuleMediator.java.
            specs.add(realmDeleteSpec(model, "RealmProxy", "RealmProxyInterface"));
        }
        for (String module : modules.getUnmarkedClasses()) {
            specs.add(realmDeleteSpec(module, "Mediator"));
        }
        if (!models.getUnmarkedClasses().isEmpty() && models.getGloballyMarkedClasses().isEmpty()) {
            // Deletes DefaultRealmModule.java and DefaultRealmModuleMediator.java, only when some
            // model lost its mark this round and no model is still marked anywhere.
            specs.add(realmDeleteSpec("DefaultRealmModule", "", "Mediator"));
        }
        return specs;
    }

    /**
     * The files are generated in package io.realm: model a.Dog gives io/realm/DogRealmProxy.java.
     */
    private static DeleteSpec realmDeleteSpec(String className, final String... suffixes) {
        // Keeps only the simple name and prefixes io.realm. For a name with no dot, lastIndexOf
        // gives -1 and the whole name is used.
        return new SiblingDeleteSpec("io.realm." + className.substring(className.lastIndexOf('.') + 1)) {
            @Override
            public boolean shouldDelete(String simpleName, String fileName) {
                for (String suffix : suffixes) {
                    // An exact, case-sensitive match of simple name, suffix and ".java"; the empty
                    // suffix matches the base file itself.
                    if (fileName.equals(simpleName + suffix + ".java")) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    public void commit() {
        // Both sets are committed together, and rollBack undoes both, so models and modules never
        // drift apart across rounds.
        models.commit();
        modules.commit();
    }

    @Override
    public void rollBack() {
        models.rollBack();
        modules.rollBack();
    }

    @Override
    public void classNameRemoved(String className) {
        // Removed from both sets, since the same class name may have been recorded in either.
        models.removeMarkedClass(className);
        modules.removeMarkedClass(className);
    }

    @Override
    public byte[] toWire() {
        // Writes only models and modules, the two fields the ByteString constructor reads.
        return new RealmPluginData.Builder()
                .models(models.toWire())
                .modules(modules.toWire())
                .build()
                .encode();
    }
}
