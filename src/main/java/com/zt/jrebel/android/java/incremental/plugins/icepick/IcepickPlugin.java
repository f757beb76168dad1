/*
 * Hierarchy plugin whose matcher accepts annotations whose name starts with "icepick.". When a
 * class is no longer marked, it deletes a generated sibling named after the class's simple name
 * plus "$$Icepick.java", ignoring case. The one-argument constructor starts from an empty
 * MarkedClassManager and empty metadata, while the ByteString constructor restores both from
 * toWire output.
 */
package com.zt.jrebel.android.java.incremental.plugins.icepick;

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

public class IcepickPlugin extends HierarchyPlugin {

    private final static AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.prefix("icepick.");

    public IcepickPlugin(ParserCache cache) {
        super(cache, new MarkedClassManager());
    }

    /**
     * Throws IOException when the bytes cannot be decoded into plugin state.
     */
    public IcepickPlugin(ParserCache cache, ByteString data) throws IOException {
        super(cache, data);
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.ICEPICK;
    }

    @Nullable @Override protected DeleteSpec getDeleteSpec(String className) {
        return constructDeleteSpec(className, "$$Icepick");
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

}
