/*
 * Marks classes whose annotations match the package prefix in ANNOTATION_MATCHER, using a
 * LoganSquareClassInfoVisitor, and keeps per-class annotation metadata next to the inherited
 * markerManager. Metadata changes from updateMetaData and classNameRemoved are journaled with the
 * value from before the first change. commit and rollBack first run the superclass step and then
 * clear or replay that journal. toWire writes markers and metadata together as
 * LoganSquarePluginData, and deserialize reads them back through the private constructor. For each
 * unmarked class, getFilesToDelete targets a generated sibling ending in
 * "$$JsonObjectMapper.java".
 */
package com.zt.jrebel.android.java.incremental.plugins.logansquare;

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

public class LoganSquarePlugin extends GenericPlugin {

    private final static AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.prefix("com.bluelinelabs.logansquare.annotation.");
    /**
     * Identity sentinel in the journal for classes that had no metadata, so rollBack removes them
     * rather than restoring a value.
     */
    private final static AnnotationMetaData NEW_METADATA_MARKER = new AnnotationMetaData();

    private Map<String, AnnotationMetaData> metadata;
    /**
     * Pending-change journal from class name to pre-change metadata; commit and rollBack both
     * empty it, and toWire leaves it out.
     */
    private transient Map<String, AnnotationMetaData> rollBackMetaData = new HashMap<>();

    /**
     * Reached only through deserialize; markers and metadata come from one decoded message.
     */
    private LoganSquarePlugin(LoganSquarePluginData data) {
        super(new MarkedClassManager(data.markerManager));
        this.metadata = AnnotationMetaData.metaDataFromWire(data.metadata);
    }

    /**
     * Fresh instance with no metadata and nothing to roll back.
     */
    public LoganSquarePlugin() {
        metadata = new HashMap<>();
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.LOGANSQUARE;
    }

    @Nullable
    @Override public ClassInfoVisitor createClassInfoVisitor(String className) {
        return new LoganSquareClassInfoVisitor(className, markerManager, this, ANNOTATION_MATCHER);
    }

    @Override
    public AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    /**
     * Decode errors surface as IOException before any instance exists.
     */
    public static LoganSquarePlugin deserialize(ByteString data) throws IOException {
        return new LoganSquarePlugin(LoganSquarePluginData.ADAPTER.decode(data));
    }

    @Override
    public byte[] toWire() {
        LoganSquarePluginData.Builder data = new LoganSquarePluginData.Builder();
        data.markerManager(markerManager.toWire());
        data.metadata(AnnotationMetaData.metaDataToWire(metadata));
        return data.build().encode();
    }

    @Override
    public void commit() {
        // Markers are committed first, then the journal is dropped, which makes the current
        // metadata final.
        super.commit();
        rollBackMetaData.clear();
    }

    @Override
    public void rollBack() {
        super.rollBack();
        rollBackMetaData();
    }

    private void rollBackMetaData() {
        for (Map.Entry<String, AnnotationMetaData> entry : rollBackMetaData.entrySet()) {
            String className = entry.getKey();
            AnnotationMetaData metaData = entry.getValue();

            if (metaData == NEW_METADATA_MARKER) metadata.remove(className);
            else metadata.put(className, metaData);
        }

        rollBackMetaData.clear();
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        // changedSources is ignored, and constructDeleteSpec here never returns null, so each
        // unmarked class yields exactly one spec.
        for (String className : markerManager.getUnmarkedClasses()) {
            DeleteSpec spec = constructDeleteSpec(className, "$$JsonObjectMapper");
            if (spec != null) specs.add(spec);
        }
        return specs;
    }

    /**
     * Matches names ignoring case: for simpleName "User", "User$$JsonObjectMapper.java" is deleted
     * while "Other$$JsonObjectMapper.java" is not. The first suffix found in the name alone
     * decides the answer.
     */
    private DeleteSpec constructDeleteSpec(final String className, final String... validSuffixes) {
        return new SiblingDeleteSpec(className) {
            @Override
            public boolean shouldDelete(String simpleName, String generated) {
                for (String suffix : validSuffixes) {
                    if (generated.contains(suffix)) return generated.equalsIgnoreCase(simpleName + suffix + ".java");
                }
                return false;
            }
        };
    }

    /**
     * Returns true when the class had no metadata, and otherwise the result of metaDataChanged.
     * The journal keeps only the first prior value for each class until commit or rollBack.
     */
    @Override
    public boolean updateMetaData(String className, AnnotationMetaData meta) {
        boolean changed;
        if (metadata.containsKey(className)) {
            changed = metadata.get(className).metaDataChanged(meta);
            rollBackMetaData.putIfAbsent(className, metadata.get(className));
        }
        else {
            changed = true;
            rollBackMetaData.putIfAbsent(className, NEW_METADATA_MARKER);
        }
        metadata.put(className, meta);
        return changed;
    }

    @Override
    public void classNameRemoved(String className) {
        // The marker is removed by the superclass, and the metadata entry is dropped here, kept
        // for rollBack.
        super.classNameRemoved(className);
        // If the class was already updated in this round, the value saved earlier wins, so
        // rollBack restores the state from before the round.
        if (metadata.containsKey(className)) rollBackMetaData.putIfAbsent(className, metadata.remove(className));
    }
}
