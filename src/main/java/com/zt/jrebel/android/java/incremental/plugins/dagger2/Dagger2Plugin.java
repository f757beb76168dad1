/*
 * Adapts the hierarchy plugin to Dagger 2 with two extra pieces of state: marks for @Component
 * classes and a record of each class's injected fields and methods. The class visitor fills both
 * while the base tracks annotated classes. Component marks feed isActivated and the extra classes
 * to recompile. Member differences are staged in changedMembers until commit moves them into
 * members or rollBack drops them, and getFilesToDelete adds every marked class of the changed
 * sources to the base deletions.
 */
package com.zt.jrebel.android.java.incremental.plugins.dagger2;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.info.AnnotatedElementInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.FieldInfo;
import com.zt.jrebel.android.java.incremental.info.MethodInfo;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.SiblingDeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.hierarchy.HierarchyPlugin;
import com.zt.shaded.okio.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks classes the Dagger 2 ComponentProcessor works on: "_Factory" of injected constructors and
 * provider methods, "_MembersInjector" of classes with injected fields or methods, and "Dagger"
 * component implementations. A component implementation follows every method of its interface and
 * wires the whole graph, so every change to a component runs the processor and every component
 * joins a run. It also tells when the injected fields or methods of a class changed
 * (isMembersChanged), which changes its MembersInjector.
 */
public class Dagger2Plugin extends HierarchyPlugin {

    /**
     * Shared by the union below and by the member check, so only javax.inject.Inject marks an
     * injected field or method.
     */
    private static final AnnotationMatcher INJECT_MATCHER = AnnotationMatchers.specific("javax.inject.Inject");
    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.union(
            AnnotationMatchers.prefix("dagger."), INJECT_MATCHER);
    private static final AnnotationMatcher COMPONENT_MATCHER = AnnotationMatchers.specific("dagger.Component");

    /**
     * Kept here to map changed source files back to their class names.
     */
    private final ParserCache cache;
    private final MarkedClassManager components;
    /**
     * The injected fields and methods of each members-injected class as last committed.
     */
    private final Map<String, AnnotationMetaData> members;
    /**
     * This round's changes to members; a null value means the class has none left.
     */
    private final Map<String, AnnotationMetaData> changedMembers = new HashMap<>();
    /**
     * Set by updateMembers and cleared by commit and rollBack.
     */
    private boolean membersChanged;

    public Dagger2Plugin(ParserCache cache) {
        super(cache, new MarkedClassManager());
        this.cache = cache;
        components = new MarkedClassManager();
        members = new HashMap<>();
    }

    private Dagger2Plugin(ParserCache cache, Dagger2PluginData data) {
        super(cache, data.markedClasses, data.metadata);
        this.cache = cache;
        components = new MarkedClassManager(data.components);
        // Restores committed members only; changedMembers and membersChanged start empty after a
        // load.
        members = AnnotationMetaData.metaDataFromWire(data.members);
    }

    public static Dagger2Plugin deserialize(ParserCache cache, ByteString data) throws IOException {
        return new Dagger2Plugin(cache, Dagger2PluginData.ADAPTER.decode(data));
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.DAGGER2;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    /**
     * True when this round changed the injected fields or methods of a class, added such a class
     * or removed one.
     */
    public boolean isMembersChanged() {
        return membersChanged;
    }

    /**
     * Like AutoValuePlugin, every visit of a component marks it again. The injected fields and
     * methods of the class are collected on the side.
     */
    @Override
    @Nullable
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        return new GenericClassInfoVisitor(className, getMarkedClasses(), this, ANNOTATION_MATCHER) {
            // Created anew for each visitor, so the members of one class never mix with another's.
            private final AnnotationMetaData injected = new AnnotationMetaData();
            // A separate flag, so postProcess can pass null when no member was injected, which
            // updateMembers reads as none left.
            private boolean membersInjected;

            @Override
            public void visitClassInfo(ClassInfo ci) {
                super.visitClassInfo(ci);
                // Called on every visit, unlike Dagger1Plugin, which first compares with the
                // global mark.
                components.setMarked(className, ci.hasAnnotation(COMPONENT_MATCHER));
            }

            @Override
            public void visitFieldInfo(FieldInfo fi) {
                super.visitFieldInfo(fi);
                addMember(fi);
            }

            @Override
            public void visitMethodInfo(MethodInfo mi) {
                super.visitMethodInfo(mi);
                addMember(mi);
            }

            private void addMember(AnnotatedElementInfo info) {
                if (info.hasAnnotation(INJECT_MATCHER)) {
                    membersInjected = true;
                    injected.add(info);
                }
            }

            @Override
            public void postProcess() {
                super.postProcess();
                // Passing null rather than an empty record lets updateMembers tell a class with no
                // members from one whose members changed.
                updateMembers(className, membersInjected ? injected : null);
            }
        };
    }

    /**
     * Compares with the committed members, so visiting a class twice in a round gives the same
     * answer.
     */
    private void updateMembers(String className, @Nullable AnnotationMetaData injected) {
        AnnotationMetaData old = members.get(className);
        // Trace: no old record and no injected members means no change; old null with members set
        // is a class gaining members; old set with null is a class losing them; when both are set,
        // metaDataChanged decides.
        if (old == null ? injected != null : injected == null || old.metaDataChanged(injected)) {
            // A later visit of the same class this round overwrites the staged value.
            changedMembers.put(className, injected);
            membersChanged = true;
        }
    }

    @Override
    public boolean isActivated() {
        // Active also when only components are marked, since every component joins a run.
        return super.isActivated() || components.isActivated();
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        Set<String> ret = new HashSet<>(super.getExtraClassesToRecompile(changedClasses));
        // Every component is added, then the changed ones are dropped, as in Dagger1Plugin:
        // changed {C} with components {C, D} gives {D}.
        ret.addAll(components.getGloballyMarkedClasses());
        ret.removeAll(changedClasses);
        return ret;
    }

    /**
     * Dagger does not generate a class that is already on the classpath, so the outputs of every
     * marked class of the run go too, not only those of classes that lost their mark.
     */
    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = super.getFilesToDelete(changedSources);
        for (File source : changedSources) {
            for (String className : cache.getClassNamesFromSourcePath(source.getAbsolutePath())) {
                // Only classes still globally marked are added here; unmarked ones are left to the
                // base call above.
                if (getMarkedClasses().isGloballyMarked(className)) {
                    specs.add(getDeleteSpec(className));
                }
            }
        }
        return specs;
    }

    /**
     * Nested classes are joined with '_': for a.Outer$Inner, DaggerOuter_Inner, Outer_Inner_Factory,
     * Outer_Inner_ProvideXFactory and Outer_Inner_MembersInjector.
     */
    @Nullable
    @Override
    protected DeleteSpec getDeleteSpec(String className) {
        return new SiblingDeleteSpec(className) {
            @Override
            public boolean shouldDelete(String simpleName, String fileName) {
                // Matching is case-sensitive, unlike generatedWithSuffix, and any text may sit
                // between name_ and Factory.java.
                String name = simpleName.replace('$', '_');
                return fileName.equals("Dagger" + name + ".java") || fileName.equals(name + "_MembersInjector.java")
                        || (fileName.startsWith(name + "_") && fileName.endsWith("Factory.java"));
            }
        };
    }

    @Override
    public void commit() {
        super.commit();
        components.commit();
        // A null staged value deletes the committed record, and a non-null one replaces it.
        for (Map.Entry<String, AnnotationMetaData> entry : changedMembers.entrySet()) {
            if (entry.getValue() == null) {
                members.remove(entry.getKey());
            } else {
                members.put(entry.getKey(), entry.getValue());
            }
        }
        // Cleared so the next round compares against the updated members and starts unchanged.
        changedMembers.clear();
        membersChanged = false;
    }

    @Override
    public void rollBack() {
        super.rollBack();
        components.rollBack();
        // Drops the staged member changes; members keeps the last committed state.
        changedMembers.clear();
        membersChanged = false;
    }

    @Override
    public void classNameRemoved(String className) {
        super.classNameRemoved(className);
        components.removeMarkedClass(className);
        // Stages removal of the class's members; membersChanged becomes true only if the class had
        // some.
        updateMembers(className, null);
    }

    @Override
    public byte[] toWire() {
        // Writes the four parts that the private constructor reads back; staged changedMembers are
        // not saved, only committed members.
        return new Dagger2PluginData.Builder()
                .markedClasses(getMarkedClasses().toWire())
                .components(components.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .members(AnnotationMetaData.metaDataToWire(members))
                .build()
                .encode();
    }
}
