/*
 * Adapts the hierarchy plugin to Dagger 1 and adds a second set of marks for module classes. The
 * class visitor updates both sets, and getExtraClassesToRecompile pulls every marked module into
 * each recompilation. commit, rollBack, classNameRemoved and toWire handle the module set together
 * with the base state, so the two stay in step across rounds and saves.
 */
package com.zt.jrebel.android.java.incremental.plugins.dagger1;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.hierarchy.HierarchyPlugin;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks classes the Dagger 1 processors work on: injected classes get "$$InjectAdapter" (and
 * "$$StaticInjection"), modules "$$ModuleAdapter". The graph analysis checks every module against
 * the bindings, so every module joins a run of the processors.
 */
public class Dagger1Plugin extends HierarchyPlugin {

    /**
     * A class counts when it carries any dagger annotation or a plain javax.inject.Inject.
     */
    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.union(
            AnnotationMatchers.prefix("dagger."), AnnotationMatchers.specific("javax.inject.Inject"));
    private static final AnnotationMatcher MODULE_MATCHER = AnnotationMatchers.specific("dagger.Module");

    /**
     * Module marks, kept beside the base marks and committed, rolled back and saved along with
     * them.
     */
    private final MarkedClassManager modules;

    public Dagger1Plugin(ParserCache cache) {
        super(cache, new MarkedClassManager());
        modules = new MarkedClassManager();
    }

    /**
     * Used only by deserialize; restores the base marks, the metadata and the module marks from
     * one decoded message.
     */
    private Dagger1Plugin(ParserCache cache, Dagger1PluginData data) {
        super(cache, data.markedClasses, data.metadata);
        modules = new MarkedClassManager(data.modules);
    }

    public static Dagger1Plugin deserialize(ParserCache cache, ByteString data) throws IOException {
        return new Dagger1Plugin(cache, Dagger1PluginData.ADAPTER.decode(data));
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.DAGGER1;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    /**
     * Marks modules only when they become or stop being one.
     */
    @Override
    @Nullable
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        return new GenericClassInfoVisitor(className, getMarkedClasses(), this, ANNOTATION_MATCHER) {
            @Override
            public void visitClassInfo(ClassInfo ci) {
                super.visitClassInfo(ci);
                boolean module = ci.hasAnnotation(MODULE_MATCHER);
                // Compares with the global mark first, so setMarked runs only on a flip: a class
                // gaining @Module is marked, and one losing it is unmarked.
                if (module != modules.isGloballyMarked(className)) {
                    modules.setMarked(className, module);
                }
            }
        };
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        // Copied into a new set, so the additions below never change the set the superclass
        // returned.
        Set<String> ret = new HashSet<>(super.getExtraClassesToRecompile(changedClasses));
        ret.addAll(modules.getGloballyMarkedClasses());
        // Classes already changing are not extra: changed {A} with modules {A, M} gives {M}.
        ret.removeAll(changedClasses);
        return ret;
    }

    @Nullable
    @Override
    protected DeleteSpec getDeleteSpec(String className) {
        return constructDeleteSpec(className, "$$InjectAdapter", "$$ModuleAdapter", "$$StaticInjection");
    }

    @Override
    public void commit() {
        // Base and module state are committed together, so both reflect the same round.
        super.commit();
        modules.commit();
    }

    @Override
    public void rollBack() {
        super.rollBack();
        modules.rollBack();
    }

    @Override
    public void classNameRemoved(String className) {
        super.classNameRemoved(className);
        // The module mark goes too; otherwise getExtraClassesToRecompile would keep adding the
        // removed class to every run.
        modules.removeMarkedClass(className);
    }

    @Override
    public byte[] toWire() {
        // Writes the same three parts that the private constructor reads back; a field added here
        // must be read there too.
        return new Dagger1PluginData.Builder()
                .markedClasses(getMarkedClasses().toWire())
                .modules(modules.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .build()
                .encode();
    }
}
