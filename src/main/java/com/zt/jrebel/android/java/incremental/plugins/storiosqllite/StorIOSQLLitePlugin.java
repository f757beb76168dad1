/*
 * Tracks which classes carry StorIO SQLite annotations, so that generated resolver and
 * type-mapping sources can be deleted once a class stops being a table. Each class gets a
 * StorIOSQLiteClassInfoVisitor that shares this plugin's markerManager and tableMarker, and the
 * visitor's postProcess marks or unmarks the class in tableMarker. updateMetaData replaces the
 * per-class annotation metadata and keeps the first earlier value per class, so rollBack can
 * restore it and commit can discard it. toWire and deserialize carry both markers and the metadata
 * but leave out the rollback map.
 */
package com.zt.jrebel.android.java.incremental.plugins.storiosqllite;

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

public class StorIOSQLLitePlugin extends GenericPlugin {
    public StorIOSQLLitePlugin() {
        this.tableMarker = new MarkedClassManager();
        this.metadata = new HashMap<>();
    }

    /**
     * Used only by deserialize; it rebuilds both markers and the metadata map from the decoded
     * wire data.
     */
    private StorIOSQLLitePlugin(StorIOSQLLitePluginData data) {
        super(new MarkedClassManager(data.markerManager));
        this.tableMarker = new MarkedClassManager(data.tableMarker);
        this.metadata = AnnotationMetaData.metaDataFromWire(data.metadata);
    }

    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.prefix("com.pushtorefresh.storio.sqlite.annotations.");
    /**
     * Sentinel compared by identity in rollBackMetaData, meaning the class had no metadata before
     * this cycle, so a rollback removes its entry instead of restoring a value.
     */
    private static final AnnotationMetaData NEW_METADATA_MARKER = new AnnotationMetaData();

    private final MarkedClassManager tableMarker;

    private Map<String, AnnotationMetaData> metadata;

    // fields below are never serialized
    private transient Map<String, AnnotationMetaData> rollBackMetaData = new HashMap<>();

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.STORIOSQLLITE;
    }

    @Override
    public AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    public static StorIOSQLLitePlugin deserialize(ByteString data) throws IOException {
        return new StorIOSQLLitePlugin(StorIOSQLLitePluginData.ADAPTER.decode(data));
    }

    @Override
    public byte[] toWire() {
        StorIOSQLLitePluginData.Builder data = new StorIOSQLLitePluginData.Builder();
        data.markerManager(markerManager.toWire());
        data.tableMarker(tableMarker.toWire());
        data.metadata(AnnotationMetaData.metaDataToWire(metadata));
        return data.build().encode();
    }

    @Override
    public void commit() {
        super.commit();
        tableMarker.commit();
        rollBackMetaData.clear();
    }

    @Override
    public void rollBack() {
        super.rollBack();
        tableMarker.rollBack();
        rollBackMetaData();
    }

    /**
     * Undoes each recorded change: a sentinel entry removes the class's metadata, and any other
     * entry puts the saved earlier value back; the map is then emptied so the next cycle starts
     * fresh.
     */
    private void rollBackMetaData() {
        for (Map.Entry<String, AnnotationMetaData> entry : rollBackMetaData.entrySet()) {
            String className = entry.getKey();
            AnnotationMetaData metaData = entry.getValue();
            if (metaData == NEW_METADATA_MARKER) {
                metadata.remove(className);
            } else {
                metadata.put(className, metaData);
            }
        }
        rollBackMetaData.clear();
    }

    @Nullable
    @Override
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        return new StorIOSQLLiteClassInfoVisitor(className, markerManager, tableMarker, this, getAnnotationMatcher());
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        // Every class that tableMarker reports as unmarked gets a sibling delete spec covering the
        // four kinds of generated source.
        for(String className : tableMarker.getUnmarkedClasses()) {
            DeleteSpec spec = constructDeleteSpec(className, "StorIOSQLitePutResolver",
                    "StorIOSQLiteGetResolver", "StorIOSQLiteDeleteResolver", "SQLiteTypeMapping");
            if(spec != null) {
                specs.add(spec);
            }
        }
        return specs;
    }

    private DeleteSpec constructDeleteSpec(String className, final String... validSuffixes) {
        return new SiblingDeleteSpec(className) {
            @Override
            public boolean shouldDelete(String simpleName, String fileName) {
                // The first suffix found in the file name decides the outcome. For class User,
                // "UserStorIOSQLitePutResolver.java" contains "StorIOSQLitePutResolver" and
                // matches exactly, so it is deleted. "OtherStorIOSQLitePutResolver.java" contains
                // the same suffix but fails the equality check and returns false without trying
                // the other suffixes.
                for(String suffix: validSuffixes) {
                    if(fileName.contains(suffix)) {
                        return fileName.equalsIgnoreCase(simpleName + suffix + ".java");
                    }
                }
                return false;
            }
        };
    }

    @Override
    public boolean updateMetaData(String className, AnnotationMetaData meta) {
        boolean changed;
        if (metadata.containsKey(className)) {
            // putIfAbsent keeps the value from before the first update since the last commit or
            // rollback. If metadata goes A to B to C in one cycle, rollBack restores A, not B.
            changed = metadata.get(className).metaDataChanged(meta);
            this.rollBackMetaData.putIfAbsent(className, metadata.get(className));
        } else {
            // A class with no earlier metadata always counts as changed, and the sentinel records
            // that it was new.
            changed = true;
            this.rollBackMetaData.putIfAbsent(className, NEW_METADATA_MARKER);
        }
        this.metadata.put(className, meta);
        return changed;
    }

    @Override
    public void classNameRemoved(String className) {
        // Drops the class from the shared markers, the table marks and the metadata, which is kept
        // for rollBack.
        super.classNameRemoved(className);
        this.tableMarker.removeMarkedClass(className);
        // putIfAbsent keeps any value recorded earlier in the cycle. A class added and then
        // removed in the same cycle keeps its sentinel, so rollBack leaves it absent.
        if (this.metadata.containsKey(className)) this.rollBackMetaData.putIfAbsent(className, this.metadata.remove(className));
    }
}
