/*
 * Base for annotation-processor plugins that decide which extra classes must be recompiled when a
 * class changes, and which generated files to delete once a class loses its matching annotations.
 * A MarkedClassManager records which classes carry annotations accepted by the subclass's
 * AnnotationMatcher, and is passed to the GenericClassInfoVisitor that createClassInfoVisitor
 * hands out. The metadata map holds per-class annotation metadata. updateMetaData and
 * classNameRemoved journal the earlier value of each class they touch, so commit keeps the changes
 * and rollBack restores them together with the marker state. toWire and the ByteString constructor
 * write and read the same HierarchyPluginData form.
 */
package com.zt.jrebel.android.java.incremental.plugins.hierarchy;

import com.zt.jrebel.android.java.incremental.ClassNode;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.AbstractProcessingPlugin;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.SiblingDeleteSpec;
import com.zt.jrebel.java.incremental.plugins.AnnotationMetaDataGroupsData;
import com.zt.jrebel.java.incremental.plugins.HierarchyPluginData;
import com.zt.jrebel.java.incremental.plugins.MarkedClassData;
import com.zt.shaded.okio.ByteString;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class HierarchyPlugin extends AbstractProcessingPlugin {
    private final static Logger log = LoggerFactory.getLogger(HierarchyPlugin.class);

    /**
     * Sentinel compared by identity in the journal: it means the class had no metadata before the
     * pending changes, so rollBack removes the entry instead of restoring a value.
     */
    private final static AnnotationMetaData NEW_METADATA_MARKER = new AnnotationMetaData();

    private final ParserCache cache;
    private final MarkedClassManager markedClasses;
    protected Map<String, AnnotationMetaData> metadata;

    /**
     * Journal of pending changes, mapping each class name to its metadata from before its first
     * change since the last commit or rollBack; it is not written by toWire.
     */
    private transient Map<String, AnnotationMetaData> rollBackMetaData = new HashMap<>();

    protected HierarchyPlugin(ParserCache cache, MarkedClassManager markedClasses) {
        this.cache = cache;
        this.markedClasses = markedClasses;
        metadata = new HashMap<>();
    }

    /**
     * Rebuilds marker and metadata state from wire messages that are already decoded.
     */
    protected HierarchyPlugin(ParserCache cache, MarkedClassData markedClasses, AnnotationMetaDataGroupsData data) {
        this.cache = cache;
        this.markedClasses = new MarkedClassManager(markedClasses);
        this.metadata = AnnotationMetaData.metaDataFromWire(data);
    }

    /**
     * Decodes bytes produced by toWire; an IOException from the decoder propagates and no instance
     * is created.
     */
    protected HierarchyPlugin(ParserCache cache, ByteString data) throws IOException {
        this.cache = cache;
        HierarchyPluginData hierarchyData = HierarchyPluginData.ADAPTER.decode(data);
        this.markedClasses = new MarkedClassManager(hierarchyData.markedClasses);
        this.metadata = AnnotationMetaData.metaDataFromWire(hierarchyData.metadata);
    }

    @Override
    @Nullable public ClassInfoVisitor createClassInfoVisitor(String className) {
        return new GenericClassInfoVisitor(className, markedClasses, this, getAnnotationMatcher());
    }

    @Override
    public void commit() {
        markedClasses.commit();
        rollBackMetaData.clear();
    }

    @Override
    public void rollBack() {
        markedClasses.rollBack();
        rollBackMetaData();
    }

    private void rollBackMetaData() {
        for (Map.Entry<String, AnnotationMetaData> entry : rollBackMetaData.entrySet()) {
            String className = entry.getKey();
            AnnotationMetaData metaData = entry.getValue();

            if (metaData == NEW_METADATA_MARKER) metadata.remove(className);
            else metadata.put(className, metaData);
        }

        // After restoring, the journal is emptied so that a later rollBack does not apply the old
        // values again.
        rollBackMetaData.clear();
    }

    @Override
    public byte[] toWire() {
        HierarchyPluginData.Builder data = new HierarchyPluginData.Builder();
        data.markedClasses(markedClasses.toWire())
            .metadata(AnnotationMetaData.metaDataToWire(metadata));
        return data.build().encode();
    }

    @Override
    public boolean isActivated() {
        return markedClasses.isActivated();
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        // The caller's set is copied, not modified, and the copy grows until a pass adds nothing.
        // With changed {A}, where A is activated and its hierarchy holds globally marked B, the
        // first pass gives {A, B}. The size went from 1 to 2, so another pass runs, now starting
        // from B as well. Once the size stays the same the loop ends and A is removed, returning B
        // plus anything B pulled in.
        Set<String> extraDeps = new HashSet<>(changedClasses);
        int currentSize = 0;

        do {
            currentSize = extraDeps.size();
            // Iterates over a snapshot because addForRecompilation adds to extraDeps during the
            // pass.
            for (String extra : new ArrayList<>(extraDeps)) {
                if (markedClasses.isActivated(extra)) addForRecompilation(extra, extraDeps);
            }
        } while (currentSize != extraDeps.size());

        // Only classes beyond those already changed are returned; an empty input gives an empty
        // result.
        extraDeps.removeAll(changedClasses);

        return extraDeps;
    }

    private void addForRecompilation(String name, Set<String> toRecompile) {
        toRecompile.add(name);

        // A class unknown to the cache contributes only itself.
        ClassNode node = cache.getClassNode(name);
        if (node != null) {
            addHierarchyClassForRecompilation(node, toRecompile);
            // Hierarchies of inner classes are followed only when the outer class name is globally
            // marked; the check uses name, not innerName.
            for (String innerName : cache.getInnerNames(name)) {
                if (markedClasses.isGloballyMarked(name)) {
                    ClassNode innerNode = cache.getClassNode(innerName);
                    if (innerNode != null) {
                        addHierarchyClassForRecompilation(innerNode, toRecompile);
                    }
                }
            }
        }
    }

    private void addHierarchyClassForRecompilation(ClassNode node, Set<String> toRecompile) {
        // Only globally marked classes from the hierarchy are added; the others are skipped.
        for (ClassNode hierarchy : node.getFullHiearchy()) {
            if (markedClasses.isGloballyMarked(hierarchy.getName())) {
                toRecompile.add(hierarchy.getName());
            }
        }
    }

    @Override
    public void classNameRemoved(String className) {
        markedClasses.removeMarkedClass(className);
        // putIfAbsent keeps the value from before the first change, so an update followed by a
        // removal in one pending round still rolls back to the original.
        if (metadata.containsKey(className)) rollBackMetaData.putIfAbsent(className, metadata.remove(className));
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        // changedSources is not used. Each unmarked class gets at most one spec, and a null from
        // getDeleteSpec means nothing is deleted for that class.
        for (String className : markedClasses.getUnmarkedClasses()) {
            DeleteSpec spec = getDeleteSpec(className);
            if (spec != null) specs.add(spec);
        }
        return specs;
    }

    protected MarkedClassManager getMarkedClasses() {
        return markedClasses;
    }

    @Nullable protected abstract DeleteSpec getDeleteSpec(String className);

    protected abstract AnnotationMatcher getAnnotationMatcher();

    /**
     * The returned spec deletes a generated sibling whose file name, ignoring case, is the class's
     * simple name followed by one of validSuffixes and ".java". For simpleName "Foo" and suffix
     * "$$X", "Foo$$X.java" is deleted while "Bar$$X.java" is not.
     */
    protected static DeleteSpec constructDeleteSpec(final String className, final String... validSuffixes) {
        return new SiblingDeleteSpec(className) {
            @Override
            public boolean shouldDelete(String simpleName, String generated) {
                for (String suffix : validSuffixes) {
                    // The first suffix found anywhere in the name decides the answer, and later
                    // suffixes are not tried.
                    if (generated.contains(suffix)) return generated.equalsIgnoreCase(simpleName + suffix + ".java");
                }
                return false;
            }
        };
    }

    @Override
    public boolean updateMetaData(String className, AnnotationMetaData meta) {
        // Returns true for a class with no earlier metadata, and otherwise whatever
        // metaDataChanged reports; in both cases the new value replaces the old one.
        boolean changed;
        if (metadata.containsKey(className)) {
            changed = metadata.get(className).metaDataChanged(meta);
            // The value from before the pending update is saved once, so that rollBack puts it
            // back rather than an intermediate one.
            rollBackMetaData.putIfAbsent(className, metadata.get(className));
        }
        else {
            changed = true;
            rollBackMetaData.putIfAbsent(className, NEW_METADATA_MARKER);
        }
        metadata.put(className, meta);
        return changed;
    }
}
