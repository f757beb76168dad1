/*
 * Records which classes use Dart's InjectExtra or HensonNavigable annotations, and removes stale
 * intent builders once a class drops them. Marks and metadata live in ManyToOnePlugin: the
 * no-argument constructor starts empty, while the ByteString constructor decodes the
 * HensonPluginData that toWire writes. The only files it ever asks to delete are the per-class
 * builders.
 */
package com.zt.jrebel.android.java.incremental.plugins.henson;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.ManyToOnePlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.SiblingDeleteSpec;
import com.zt.shaded.okio.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Plugin for Henson: each class with extras gets a "$$IntentBuilder", and the one generated Henson
 * class lists them all, so a change to one marked class brings in every marked class.
 */
public class HensonPlugin extends ManyToOnePlugin {

    /**
     * An exact list rather than a prefix, so other annotations from the same packages do not mark
     * a class.
     */
    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.specific(
            "com.f2prateek.dart.InjectExtra", "com.f2prateek.dart.HensonNavigable");

    public HensonPlugin() {
    }

    /**
     * A public constructor instead of a static deserialize: it decodes the saved bytes and
     * delegates to the private one, and a malformed message throws IOException.
     */
    public HensonPlugin(ByteString data) throws IOException {
        this(HensonPluginData.ADAPTER.decode(data));
    }

    private HensonPlugin(HensonPluginData data) {
        super(new MarkedClassManager(data.markerManager), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    @Override
    public byte[] toWire() {
        // Writes exactly the markerManager and metadata fields that the private constructor reads.
        return new HensonPluginData.Builder()
                .markerManager(markerManager.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata))
                .build()
                .encode();
    }

    /**
     * Example: "Foo" that lost its mark deletes "Foo$$IntentBuilder.java".
     */
    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        for (String className : markerManager.getUnmarkedClasses()) {
            // One anonymous SiblingDeleteSpec per unmarked class, because the builder's name is
            // the class name plus "$$IntentBuilder" and the match is written here by hand.
            specs.add(new SiblingDeleteSpec(className) {
                @Override
                public boolean shouldDelete(String simpleName, String fileName) {
                    // Compared ignoring case, so both Foo$$IntentBuilder.java and
                    // foo$$intentbuilder.java match a class with simple name Foo; every other file
                    // beside it is kept.
                    return fileName.equalsIgnoreCase(simpleName + "$$IntentBuilder.java");
                }
            });
        }
        return specs;
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.HENSON;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }
}
