/*
 * Plugs the Epoxy processor into the hierarchy tracking: HierarchyPlugin does the marking with
 * this matcher and asks getDeleteSpec which generated file to remove once a class stops being
 * marked. It adds no extra classes to recompile, unlike the data binding and DBFlow plugins, so
 * the parent alone decides what goes to the compiler beyond the changed classes.
 */
package com.zt.jrebel.android.java.incremental.plugins.epoxy;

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
 * Tracks classes that carry any annotation from the epoxy package: EpoxyAttribute and
 * EpoxyModelClass on models, AutoModel on adapters. Models inherit the attributes of their
 * superclasses.
 */
public class EpoxyPlugin extends HierarchyPlugin {

    /**
     * Prefix match, so any annotation in the package marks the class, with no need to list each
     * one.
     */
    private final static AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.prefix("com.airbnb.epoxy.");

    public EpoxyPlugin(ParserCache cache) {
        super(cache, new MarkedClassManager());
    }

    /**
     * Restores state from bytes written by toWire.
     */
    public EpoxyPlugin(ParserCache cache, ByteString data) throws IOException {
        super(cache, data);
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.EPOXY;
    }

    /**
     * Removes the "_EpoxyHelper" of an adapter or the "_" subclass of a model that is no longer
     * marked. "_EpoxyHelper" goes first: "_" is contained in it.
     */
    @Nullable @Override protected DeleteSpec getDeleteSpec(String className) {
        return constructDeleteSpec(className, "_EpoxyHelper", "_");
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

}
