/*
 * Connects the EventBus processor to the many-to-one tracking: ManyToOnePlugin does the marking
 * with MATCHER, and this class supplies only the type, the matcher and the saved form. deserialize
 * decodes EventbusPluginData and passes it to the private constructor. toWire writes the same
 * marked classes and metadata back, so a saved and reloaded plugin has the state it had.
 */
package com.zt.jrebel.android.java.incremental.plugins.eventbus;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.ManyToOnePlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;

/**
 * Plugin for the EventBus annotation processor, which writes one subscriber index for all classes
 * with @Subscribe methods. The index is named by a processor argument and written again on every
 * run, so no file is deleted.
 */
public class EventbusPlugin extends ManyToOnePlugin {

    /**
     * The Subscribe annotation of EventBus 3 and of the 3.0 betas, which kept the de.greenrobot.event
     * package.
     */
    private static final AnnotationMatcher MATCHER = AnnotationMatchers.specific(
            "org.greenrobot.eventbus.Subscribe",
            "de.greenrobot.event.Subscribe"
    );

    /**
     * Starts with whatever state ManyToOnePlugin's no-argument constructor gives.
     */
    public EventbusPlugin() {
    }

    /**
     * Rebuilds the marked classes and metadata from the saved form; it must read the same two
     * fields that toWire writes.
     */
    private EventbusPlugin(EventbusPluginData data) {
        super(new MarkedClassManager(data.markedClasses), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    public static EventbusPlugin deserialize(ByteString bytes) throws IOException {
        // Decode errors propagate as IOException rather than producing an empty plugin.
        return new EventbusPlugin(EventbusPluginData.ADAPTER.decode(bytes));
    }

    @Override
    public byte[] toWire() {
        return new EventbusPluginData.Builder()
                .markedClasses(markerManager.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .build()
                .encode();
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.EVENTBUS;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return MATCHER;
    }
}
