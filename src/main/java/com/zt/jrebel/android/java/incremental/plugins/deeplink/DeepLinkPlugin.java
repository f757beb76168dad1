/*
 * Tracks classes that carry either of two specific deep-link annotations, as a many-to-one
 * annotation-processor plugin. It saves that tracked state as wire-encoded bytes and restores it
 * from them. The public constructor starts empty, while deserialize rebuilds the marked classes
 * and annotation metadata from bytes that toWire produced.
 */
package com.zt.jrebel.android.java.incremental.plugins.deeplink;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.ManyToOnePlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;

public class DeepLinkPlugin extends ManyToOnePlugin {

    /**
     * Matches only the two fully qualified annotation names listed; getAnnotationMatcher hands it
     * to the base class.
     */
    private final AnnotationMatcher MATCHER = AnnotationMatchers.specific(
            "com.airbnb.deeplinkdispatch.DeepLink",
            "com.airbnb.deeplinkdispatch.DeepLinkHandler"
    );

    public DeepLinkPlugin() {
        super();
    }

    private DeepLinkPlugin(DeepLinkPluginData data) {
        super(new MarkedClassManager(data.markedClasses), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    /**
     * Decodes bytes written by toWire; malformed input surfaces as IOException.
     */
    public static DeepLinkPlugin deserialize(ByteString bytes) throws IOException {
        return new DeepLinkPlugin(DeepLinkPluginData.ADAPTER.decode(bytes));
    }

    @Override
    public byte[] toWire() {
        return new DeepLinkPluginData.Builder()
                .markedClasses(markerManager.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .build()
                .encode();
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.DEEPLINK;
    }


    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return MATCHER;
    }


}
