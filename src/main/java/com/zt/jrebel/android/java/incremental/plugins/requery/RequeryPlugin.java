/*
 * Marks classes that carry requery or JPA annotations. It overrides neither recompilation nor
 * deletion, so ManyToOnePlugin decides both. The marked classes and metadata are its whole state:
 * toWire stores them as RequeryPluginData and deserialize restores them.
 */
package com.zt.jrebel.android.java.incremental.plugins.requery;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.ManyToOnePlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;

/**
 * Plugin for the requery entity processor. Entities reference each other and their generated
 * model is shared, so all of them are processed together.
 */
public class RequeryPlugin extends ManyToOnePlugin {

    /**
     * requery's own annotations and the JPA ones it also reads.
     */
    private static final AnnotationMatcher MATCHER = AnnotationMatchers.union(
            AnnotationMatchers.prefix("io.requery."),
            AnnotationMatchers.prefix("javax.persistence."));

    public RequeryPlugin() {
    }

    /**
     * Rebuilds the marked classes and metadata from the saved form; it must read the same two
     * fields that toWire writes.
     */
    private RequeryPlugin(RequeryPluginData data) {
        super(new MarkedClassManager(data.markedClasses), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    /**
     * Decodes the bytes that toWire produced; a malformed message surfaces as IOException.
     */
    public static RequeryPlugin deserialize(ByteString bytes) throws IOException {
        return new RequeryPlugin(RequeryPluginData.ADAPTER.decode(bytes));
    }

    @Override
    public byte[] toWire() {
        // Written under markedClasses, the field name the private constructor reads back.
        return new RequeryPluginData.Builder()
                .markedClasses(markerManager.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .build()
                .encode();
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.REQUERY;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        // The union accepts an annotation if either prefix matches, so both io.requery.Entity and
        // javax.persistence.Id mark a class.
        return MATCHER;
    }
}
