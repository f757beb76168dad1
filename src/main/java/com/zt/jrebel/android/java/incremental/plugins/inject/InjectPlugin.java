/*
 * Hierarchy plugin that marks only classes using the annotation named exactly
 * "javax.inject.Inject", and contributes only extra classes to recompile. Its getDeleteSpec always
 * returns null, so the base class's getFilesToDelete yields an empty list. State starts empty with
 * the one-argument constructor, or is restored from toWire bytes by the other.
 */
package com.zt.jrebel.android.java.incremental.plugins.inject;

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

public class InjectPlugin extends HierarchyPlugin {

    private final static AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.specific("javax.inject.Inject");

    public InjectPlugin(ParserCache cache) {
        super(cache, new MarkedClassManager());
    }

    public InjectPlugin(ParserCache cache, ByteString data) throws IOException {
        super(cache, data);
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.INJECT;
    }

    @Nullable
    @Override protected DeleteSpec getDeleteSpec(String className) {
        // A null spec makes the base class skip every unmarked class, so this plugin never asks
        // for files to be deleted.
        return null;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }
}
