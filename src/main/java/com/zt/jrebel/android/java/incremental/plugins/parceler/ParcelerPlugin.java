/*
 * Keeps two sets of marks for Parceler. One is the hierarchy-tracked set of HierarchyPlugin,
 * marked by any org.parceler annotation. The other is parcelClasses, marked only by Parcel,
 * ParcelClass or ParcelClasses. A single visitor updates both: the generic part handles the first
 * set and the override handles the second. commit, rollBack, classNameRemoved and toWire go to the
 * superclass first and then to parcelClasses, so the two stay in step. While parcelClasses is
 * activated, the recompile set gains every globally marked parcel class and the delete list gains
 * the shared Parcels file.
 */
package com.zt.jrebel.android.java.incremental.plugins.parceler;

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

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks classes that use Parceler's annotations; each parcel class gets a generated
 * "$$Parcelable" wrapper that follows all of its fields, so every change to a parcel class runs the
 * processor. The processor also lists the parcel classes of its run in the one
 * org.parceler.Parceler$$Parcels, so every parcel class joins that run and the old list is deleted.
 */
public class ParcelerPlugin extends HierarchyPlugin {

    /**
     * The broad matcher that decides the hierarchy mark: any annotation type under this package.
     */
    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.prefix("org.parceler.");
    /**
     * The narrow matcher for parcelClasses: a class carrying only other Parceler annotations is
     * tracked by the hierarchy but is not counted as a parcel class.
     */
    private static final AnnotationMatcher PARCEL_MATCHER = AnnotationMatchers.specific(
            "org.parceler.Parcel", "org.parceler.ParcelClass", "org.parceler.ParcelClasses");

    /**
     * Classes listed in Parceler$$Parcels.
     */
    private final MarkedClassManager parcelClasses;

    public ParcelerPlugin(ParserCache cache) {
        // Both managers start empty; HierarchyPlugin owns the first one and this class owns
        // parcelClasses.
        super(cache, new MarkedClassManager());
        parcelClasses = new MarkedClassManager();
    }

    private ParcelerPlugin(ParserCache cache, ParcelerPluginData data) {
        // Reads the same three fields that toWire writes: markedClasses and metadata go to
        // HierarchyPlugin, and parcelClasses is rebuilt here.
        super(cache, data.markedClasses, data.metadata);
        parcelClasses = new MarkedClassManager(data.parcelClasses);
    }

    public static ParcelerPlugin deserialize(ParserCache cache, ByteString data) throws IOException {
        return new ParcelerPlugin(cache, ParcelerPluginData.ADAPTER.decode(data));
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.PARCELER;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    /**
     * Like AutoValuePlugin, every visit of a parcel class marks it again.
     */
    @Override
    @Nullable
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        // Handing the visitor the hierarchy's marked classes and the broad matcher lets the
        // superclass step decide the general mark.
        return new GenericClassInfoVisitor(className, getMarkedClasses(), this, ANNOTATION_MATCHER) {
            @Override
            public void visitClassInfo(ClassInfo ci) {
                super.visitClassInfo(ci);
                // Passes false as well as true, so a class that lost its Parcel annotations is
                // unmarked in parcelClasses on this same visit.
                parcelClasses.setMarked(className, ci.hasAnnotation(PARCEL_MATCHER));
            }
        };
    }

    @Override
    public boolean isActivated() {
        // Activated if either set is, so a class with parcel marks alone still engages the plugin.
        return super.isActivated() || parcelClasses.isActivated();
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        // Copies the superclass result into a new set, so the additions and removals below never
        // touch the set that was returned.
        Set<String> ret = new HashSet<>(super.getExtraClassesToRecompile(changedClasses));
        if (parcelClasses.isActivated()) {
            ret.addAll(parcelClasses.getGloballyMarkedClasses());
            // Removes changed classes from the whole set, including the superclass's additions.
            // Example: parcel classes A, B, C with changedClasses {A} adds B and C; A is left out
            // because it is compiled anyway.
            ret.removeAll(changedClasses);
        }
        return ret;
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        // The superclass list is appended to in place, so it must be a modifiable list.
        List<DeleteSpec> specs = super.getFilesToDelete(changedSources);
        if (parcelClasses.isActivated()) {
            // Names the shared Parceler$$Parcels file, so the list is regenerated from the parcel
            // classes of this run.
            specs.add(constructDeleteSpec("org.parceler.Parceler", "$$Parcels"));
        }
        return specs;
    }

    @Nullable
    @Override
    protected DeleteSpec getDeleteSpec(String className) {
        // The per-class output: for a.Foo the spec names Foo$$Parcelable beside it.
        return constructDeleteSpec(className, "$$Parcelable");
    }

    @Override
    public void commit() {
        super.commit();
        // Runs right after the superclass commit, so both sets reach the committed state in the
        // same call; rollBack mirrors this.
        parcelClasses.commit();
    }

    @Override
    public void rollBack() {
        super.rollBack();
        parcelClasses.rollBack();
    }

    @Override
    public void classNameRemoved(String className) {
        super.classNameRemoved(className);
        // Also dropped from parcelClasses, so a removed class no longer counts as a parcel class.
        parcelClasses.removeMarkedClass(className);
    }

    @Override
    public byte[] toWire() {
        return new ParcelerPluginData.Builder()
                .markedClasses(getMarkedClasses().toWire())
                .parcelClasses(parcelClasses.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .build()
                .encode();
    }
}
