/*
 * Tracks classes carrying the AutoFactory annotation and the annotation metadata recorded for
 * each, so that a generated <SimpleName>Factory.java source can be deleted once its class is no
 * longer marked. Marking runs through AutoFactoryClassInfoVisitor, which shares the inherited
 * marker manager. updateMetaData and classNameRemoved edit the metadata map and save each touched
 * class's earlier value in rollBackMetaData. commit discards those saved values and rollBack
 * restores them, so one of the two must close each batch of updates. toWire and deserialize
 * convert the marker manager and the metadata map to and from one encoded message.
 */
package com.zt.jrebel.android.java.incremental.plugins.autofactory;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.GenericPlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.SiblingDeleteSpec;
import com.zt.shaded.okio.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class AutoFactoryPlugin extends GenericPlugin {
    /**
     * Shared by every instance; it matches only the fully qualified AutoFactory annotation name.
     */
    private static AnnotationMatcher matcher;

    static {
        matcher = AnnotationMatchers.specific("com.google.auto.factory.AutoFactory");
    }

    /**
     * Latest metadata per class name; toWire writes it and the data constructor rebuilds it.
     */
    private Map<String, AnnotationMetaData> metadata;
    /** Holds pre-update values of metadata, in case we need to roll back to a previous commit. */
    private transient Map<String, AnnotationMetaData> rollBackMetaData = new HashMap<>();
    /**
     * Sentinel compared by identity in rollBackMetaData, meaning the class had no entry before the
     * update, so rolling back removes the entry instead of restoring a value.
     */
    private static final AnnotationMetaData NEW_METADATA_MARKER = new AnnotationMetaData();

    public AutoFactoryPlugin() {
        this.metadata = new HashMap<>();
    }

    /**
     * Restores the state written by toWire; rollBackMetaData still starts empty because its field
     * initializer runs in this constructor too.
     */
    public AutoFactoryPlugin(AutoFactoryPluginData data) throws IOException {
        super(new MarkedClassManager(data.markerManager));
        this.metadata = AnnotationMetaData.metaDataFromWire(data.metadata);
    }

    @Nullable
    @Override
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        return new AutoFactoryClassInfoVisitor(className, markerManager, this, getAnnotationMatcher());
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.AUTOFACTORY;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return matcher;
    }

    public static AutoFactoryPlugin deserialize(ByteString data) throws IOException {
        return new AutoFactoryPlugin(AutoFactoryPluginData.ADAPTER.decode(data));
    }

    @Override
    public byte[] toWire() {
        AutoFactoryPluginData.Builder data = new AutoFactoryPluginData.Builder();
        data.markerManager(markerManager.toWire());
        data.metadata(AnnotationMetaData.metaDataToWire(this.metadata));
        return data.build().encode();
    }

    @Override
    public void commit() {
        super.commit();
        // Clearing after super.commit makes the current metadata the baseline for later rollbacks.
        rollBackMetaData.clear();
    }

    @Override
    public void rollBack() {
        super.rollBack();
        rollBackMetaData();
    }

    private void rollBackMetaData() {
        // Puts back each saved value, e.g. if "a.B" was first added and then updated twice before
        // a rollback, its saved entry is the marker and the class is removed entirely.
        for (Map.Entry<String, AnnotationMetaData> entry : rollBackMetaData.entrySet()) {
            String className = entry.getKey();
            AnnotationMetaData metaData = entry.getValue();
            if (metaData == NEW_METADATA_MARKER) {
                this.metadata.remove(className);
            } else {
                this.metadata.put(className, metaData);
            }
        }
        rollBackMetaData.clear();
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        // Builds one spec for each class the marker manager reports as unmarked, aimed at a
        // sibling source named <SimpleName>Factory.java.
        for (String className : markerManager.getUnmarkedClasses()) {
            DeleteSpec s = constructDeleteSpec(className, "Factory");
            if (s != null) {
                specs.add(s);
            }
        }
        return specs;
    }

    private DeleteSpec constructDeleteSpec(final String className, final String... validSuffixes) {
        return new SiblingDeleteSpec(className) {
            @Override
            public boolean shouldDelete(String simpleName, String filename) {
                for (String suffix : validSuffixes) {

                    // The first suffix found anywhere in the name decides the result: for simple
                    // name Foo, "FooFactory.java" matches ignoring case, while "BarFactory.java"
                    // contains the suffix but is kept, and no later suffix is tried.
                    if (filename.contains(suffix)) {
                        return filename.equalsIgnoreCase(simpleName + suffix + ".java");
                    }
                }
                return false;
            }
        };
    }

    @Override
    public boolean updateMetaData(String className, AnnotationMetaData meta) {
        boolean changed;
        // putIfAbsent keeps only the value from before the first update since the last commit or
        // rollback, so repeated updates don't overwrite that baseline.
        if (metadata.containsKey(className)) {
            changed = metadata.get(className).metaDataChanged(meta);
            rollBackMetaData.putIfAbsent(className, metadata.get(className));
        } else {
            // A class with no prior entry always counts as changed.
            changed = true;
            rollBackMetaData.putIfAbsent(className, NEW_METADATA_MARKER);
        }
        metadata.put(className, meta);
        return changed;
    }


    @Override
    public void classNameRemoved(String className) {
        super.classNameRemoved(className);
        // A value is saved only if one existed; a class removed twice keeps its first saved value.
        if (metadata.containsKey(className)) rollBackMetaData.putIfAbsent(className, metadata.remove(className));
    }
}
