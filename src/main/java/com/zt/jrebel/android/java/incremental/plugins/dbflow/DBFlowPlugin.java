/*
 * Tracks classes carrying DBFlow annotations through the hierarchy logic, recompiles all marked
 * classes together, and removes per-class table files plus the shared database holder. The target
 * module name comes from the processor arguments on a fresh start and from DBFlowPluginData on
 * restore. toWire writes it back with the marked classes and metadata, so both paths give the same
 * state. getFilesToDelete builds on the parent's per-class specs and appends the holder only once
 * some class lost its marking and none is left marked.
 */
package com.zt.jrebel.android.java.incremental.plugins.dbflow;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.hierarchy.HierarchyPlugin;
import com.zt.shaded.okio.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Plugin for DBFlow. Tables, views and query models get "_Table", "_ViewTable" and "_QueryTable",
 * and the processor registers everything of its run in the one
 * com.raizlabs.android.dbflow.config.&lt;targetModuleName&gt;GeneratedDatabaseHolder, so a change
 * to one marked class brings in every marked class, and the holder goes with the last of them.
 */
public class DBFlowPlugin extends HierarchyPlugin {

    private static final AnnotationMatcher ANNOTATION_MATCHER =
            AnnotationMatchers.prefix("com.raizlabs.android.dbflow.annotation.");
    private static final String TARGET_MODULE_NAME = "targetModuleName";

    /**
     * Kept with the state, as the plugin is restored without the processor arguments.
     */
    @Nullable
    private final String targetModuleName;

    public DBFlowPlugin(ParserCache cache, Map<String, String> processorArguments) {
        super(cache, new MarkedClassManager());
        // Null when the option was not passed; the holder name then has no module prefix.
        targetModuleName = processorArguments.get(TARGET_MODULE_NAME);
    }

    private DBFlowPlugin(ParserCache cache, DBFlowPluginData data) {
        // Used only by deserialize; the saved marked classes and metadata are reused instead of
        // starting empty.
        super(cache, data.markedClasses, data.metadata);
        targetModuleName = data.targetModuleName;
    }

    public static DBFlowPlugin deserialize(ByteString data, ParserCache cache) throws IOException {
        // Reads the bytes toWire produced; a decode failure surfaces as IOException.
        return new DBFlowPlugin(cache, DBFlowPluginData.ADAPTER.decode(data));
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.DBFLOW;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        Set<String> ret = new HashSet<>(super.getExtraClassesToRecompile(changedClasses));
        // All marked classes join the build, since the holder lists every one of them; changed
        // ones are removed as they are compiled anyway.
        ret.addAll(getMarkedClasses().getGloballyMarkedClasses());
        ret.removeAll(changedClasses);
        return ret;
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = super.getFilesToDelete(changedSources);
        // Both must hold: some class lost its marking and no marked class remains, e.g. the only
        // table model was deleted. While any marked class is left, the holder stays.
        if (!getMarkedClasses().getUnmarkedClasses().isEmpty() && getMarkedClasses().getGloballyMarkedClasses().isEmpty()) {
            // With module name "App" this gives AppGeneratedDatabaseHolder; with no name, plain
            // GeneratedDatabaseHolder.
            String holder = (targetModuleName == null ? "" : targetModuleName) + "GeneratedDatabaseHolder";
            // The holder is passed as a full class name with an empty suffix, unlike the per-class
            // specs, which add a suffix to the marked class.
            specs.add(constructDeleteSpec("com.raizlabs.android.dbflow.config." + holder, ""));
        }
        return specs;
    }

    /**
     * Longer suffixes first, as only the first one the file name contains is compared.
     */
    @Nullable
    @Override
    protected DeleteSpec getDeleteSpec(String className) {
        return constructDeleteSpec(className, "_QueryTable", "_ViewTable", "_Table");
    }

    /**
     * A new module name renames the holder.
     */
    @Override
    public boolean recomileOnProcessorArgsChanges(List<String> changedArguments) {
        // Only this key matters; a change to any other argument returns false.
        return changedArguments.contains(TARGET_MODULE_NAME);
    }

    @Override
    public byte[] toWire() {
        // Writes the same three fields the private constructor reads back: marked classes,
        // metadata and module name.
        return new DBFlowPluginData.Builder()
                .markedClasses(getMarkedClasses().toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .targetModuleName(targetModuleName)
                .build()
                .encode();
    }
}
