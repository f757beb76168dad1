/*
 * Marks classes that use the Guice, javax.inject and RoboGuice annotations listed in MATCHER. It
 * overrides neither recompilation nor deletion, so ManyToOnePlugin decides both. The marked
 * classes and metadata are its whole state: toWire writes them into RoboGuicePluginData and
 * deserialize decodes them through the private constructor.
 */
package com.zt.jrebel.android.java.incremental.plugins.roboguice;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.ManyToOnePlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;

/**
 * Plugin for RoboBlender, which writes one AnnotationDatabaseImpl indexing every injection point
 * of the module, so all marked classes are processed together.
 */
public class RoboGuicePlugin extends ManyToOnePlugin {

    /**
     * The annotation types RoboBlender declares as supported.
     */
    private static final AnnotationMatcher MATCHER = AnnotationMatchers.specific(
            "com.google.inject.Inject",
            "com.google.inject.Provides",
            "javax.inject.Inject",
            "roboguice.inject.InjectView",
            "roboguice.inject.InjectResource",
            "roboguice.inject.InjectPreference",
            "roboguice.inject.InjectExtra",
            "roboguice.inject.InjectFragment",
            "roboguice.event.Observes",
            "roboguice.inject.ContentView"
    );

    public RoboGuicePlugin() {
    }

    /**
     * Rebuilds the marked classes and metadata from the saved form; it must read the same two
     * fields that toWire writes.
     */
    private RoboGuicePlugin(RoboGuicePluginData data) {
        super(new MarkedClassManager(data.markedClasses), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    /**
     * Decodes the bytes that toWire produced; a malformed message surfaces as IOException.
     */
    public static RoboGuicePlugin deserialize(ByteString bytes) throws IOException {
        return new RoboGuicePlugin(RoboGuicePluginData.ADAPTER.decode(bytes));
    }

    @Override
    public byte[] toWire() {
        // Written under markedClasses, the field name the private constructor reads back.
        return new RoboGuicePluginData.Builder()
                .markedClasses(markerManager.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .build()
                .encode();
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.ROBOGUICE;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        // An exact list, so roboguice.inject.InjectView marks a class while any other annotation
        // from those packages does not.
        return MATCHER;
    }
}
