/*
 * Keeps the incremental compiler's record of which classes carry FragmentArgs annotations, and
 * tells it which generated files to remove. The state is the markerManager and metadata inherited
 * from ManyToOnePlugin. toWire encodes them into FragmentArgsPluginData, and deserialize decodes
 * that same message through the private constructor, so both sides must use the same fields.
 * getFilesToDelete adds one spec per unmarked class, and adds one for the shared injector only
 * when no class anywhere is still marked.
 */
package com.zt.jrebel.android.java.incremental.plugins.fragmentargs;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.ManyToOnePlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.shaded.okio.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.zt.jrebel.android.java.incremental.plugins.SiblingDeleteSpec.generatedWithSuffix;

/**
 * Plugin for the FragmentArgs processor. Any annotation in its annotation package marks a class.
 * Each fragment gets its own "Builder", and all marked classes feed the one generated
 * AutoFragmentArgInjector.
 */
public class FragmentArgsPlugin extends ManyToOnePlugin {

    /**
     * A prefix match, so any annotation type under this package marks a class, not a fixed list of
     * names.
     */
    private static final AnnotationMatcher ANNOTATION_MATCHER =
            AnnotationMatchers.prefix("com.hannesdorfmann.fragmentargs.annotation.");
    private static final String INJECTOR = "com.hannesdorfmann.fragmentargs.AutoFragmentArgInjector";

    public FragmentArgsPlugin() {
    }

    /**
     * Restores the state written by toWire; the marker manager and metadata fields must stay in
     * step with it.
     */
    private FragmentArgsPlugin(FragmentArgsPluginData data) {
        super(new MarkedClassManager(data.markerManager), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    /**
     * The inverse of toWire: decodes the bytes into FragmentArgsPluginData, and a malformed
     * message surfaces as the IOException declared here.
     */
    public static FragmentArgsPlugin deserialize(ByteString data) throws IOException {
        return new FragmentArgsPlugin(FragmentArgsPluginData.ADAPTER.decode(data));
    }

    @Override
    public byte[] toWire() {
        // Packs both pieces of inherited state; the field names set here must be the ones the
        // private constructor reads back.
        FragmentArgsPluginData.Builder data = new FragmentArgsPluginData.Builder();
        data.markerManager(markerManager.toWire());
        data.metadata(AnnotationMetaData.metaDataToWire(metadata));
        return data.build().encode();
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        // Example: a fragment a.MyFragment whose FragmentArgs annotations were all removed yields
        // a spec for its generated MyFragmentBuilder sibling.
        for (String className : markerManager.getUnmarkedClasses()) {
            specs.add(generatedWithSuffix(className, "Builder"));
        }
        // The injector is generated only while at least one class is marked.
        if (markerManager.getGloballyMarkedClasses().isEmpty()) {
            // The empty suffix makes the spec name the injector class's own file. The check uses
            // the global set, not just this round's changes, so the injector survives while any
            // other class still needs it.
            specs.add(generatedWithSuffix(INJECTOR, ""));
        }
        return specs;
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.FRAGMENTARGS;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }
}
