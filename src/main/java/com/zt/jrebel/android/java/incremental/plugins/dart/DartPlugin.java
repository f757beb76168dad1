/*
 * Plugs Dart into the hierarchy plugin: the marked classes are those with @InjectExtra fields, and
 * a class that loses its mark has its generated extra injector removed. State handling and
 * serialization come from HierarchyPlugin.
 */
package com.zt.jrebel.android.java.incremental.plugins.dart;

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
 * Tracks classes with fields annotated with Dart's @InjectExtra. An injector also injects the
 * extras of the nearest injected superclass.
 */
public class DartPlugin extends HierarchyPlugin {

    /**
     * Only this annotation: @HensonNavigable of the same package belongs to the Henson processor.
     */
    private final static AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.specific("com.f2prateek.dart.InjectExtra");

    public DartPlugin(ParserCache cache) {
        // Starts from a new MarkedClassManager rather than from restored state.
        super(cache, new MarkedClassManager());
    }

    /**
     * Restores state from bytes written by toWire.
     */
    public DartPlugin(ParserCache cache, ByteString data) throws IOException {
        // Decoding is left to HierarchyPlugin, since this plugin adds no state of its own.
        super(cache, data);
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.DART;
    }

    /**
     * Removes the "$$ExtraInjector" companion file of a class that is no longer marked.
     */
    @Nullable @Override protected DeleteSpec getDeleteSpec(String className) {
        // Passes one suffix only, where ButterknifePlugin passes three.
        return constructDeleteSpec(className, "$$ExtraInjector");
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

}
