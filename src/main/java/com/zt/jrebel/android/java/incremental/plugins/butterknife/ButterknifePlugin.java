/*
 * Plugs Butterknife into the hierarchy-based plugin machinery. The subclass supplies only the
 * annotation matcher, the processor type and the names of the generated companion files, while
 * HierarchyPlugin keeps the marked classes and their serialization.
 */
package com.zt.jrebel.android.java.incremental.plugins.butterknife;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.hierarchy.HierarchyPlugin;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks classes that carry any annotation from the butterknife package, such as InjectView,
 * Bind, BindView or OnClick. A binder extends the binder of the nearest bound superclass, so the
 * marked classes of a hierarchy are processed together.
 */
public class ButterknifePlugin extends HierarchyPlugin {

    private final static AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.prefix("butterknife.");

    public ButterknifePlugin(ParserCache cache) {
        // Starts from a new MarkedClassManager rather than from restored state.
        super(cache, new MarkedClassManager());
    }

    /**
     * Restores state from bytes written by toWire.
     */
    public ButterknifePlugin(ParserCache cache, ByteString data) throws IOException {
        // Decoding is left to HierarchyPlugin, since this plugin keeps no state beyond the base.
        super(cache, data);
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.BUTTERKNIFE;
    }

    /**
     * Removes the companion of a class that is no longer marked, as named by each generation of
     * the processor: "$$ViewInjector" (5.x-6.x), "$$ViewBinder" (7.x) or "_ViewBinding" (8.x).
     */
    @Nullable @Override protected DeleteSpec getDeleteSpec(String className) {
        // Passing all three suffixes lets one spec cover a project on any of these naming schemes.
        return constructDeleteSpec(className, "$$ViewInjector", "$$ViewBinder", "_ViewBinding");
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

}
