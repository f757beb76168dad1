/*
 * Tracks classes that carry annotations from the activityrouter annotation package and, once no
 * class is marked any more, asks for the two router classes generated into one fixed package to be
 * removed. The only state is the superclass marker manager and metadata. toWire and deserialize
 * write and read exactly that pair in one wire message, so a plugin restored from its bytes
 * carries the same marks and metadata.
 */
package com.zt.jrebel.android.java.incremental.plugins.activityrouter;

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

public class ActivityRouterPlugin extends ManyToOnePlugin {

    /**
     * Any annotation whose full name begins with this package prefix counts as a mark.
     */
    private static final AnnotationMatcher ANNOTATION_MATCHER =
            AnnotationMatchers.prefix("com.github.mzule.activityrouter.annotation.");
    private static final String fixedPackage = "com.github.mzule.activityrouter.router";

    public ActivityRouterPlugin() {
    }

    /**
     * Restores the state decoded by deserialize.
     */
    private ActivityRouterPlugin(ActivityRouterPluginData data) {
        super(new MarkedClassManager(data.markerManager), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    public static ActivityRouterPlugin deserialize(ByteString data) throws IOException {
        return new ActivityRouterPlugin(ActivityRouterPluginData.ADAPTER.decode(data));
    }

    @Override
    public byte[] toWire() {
        ActivityRouterPluginData.Builder data = new ActivityRouterPluginData.Builder();
        data.markerManager(markerManager.toWire());
        data.metadata(AnnotationMetaData.metaDataToWire(metadata));
        return data.build().encode();
    }

    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        // The decision rests on the global mark set and never reads changedSources; while at least
        // one class is still marked, the returned list is empty.
        if (markerManager.getGloballyMarkedClasses().isEmpty()) {
            //no marked sources, then we will no longer have this class
            DeleteSpec spec = constructDeleteSpec(fixedPackage + ".RouterInit","");
            if (spec != null) {
                specs.add(spec);
            }
            spec = constructDeleteSpec(fixedPackage + ".RouterMapping", "");
            if (spec != null) {
                specs.add(spec);
            }
        }
        return specs;
    }

    /**
     * Builds a sibling spec for one class. shouldDelete walks the suffixes in order, and the first
     * suffix found anywhere in the file name settles the answer: delete only if the whole name,
     * ignoring case, equals the simple name plus that suffix plus .java. A file name containing
     * none of the suffixes is kept.
     */
    private DeleteSpec constructDeleteSpec(String className, String... validSuffixes) {
        return new SiblingDeleteSpec(className) {

            @Override
            public boolean shouldDelete(String simpleName, String fileName) {
                for (String suffix : validSuffixes) {
                    if (fileName.contains(suffix)) {
                        return fileName.equalsIgnoreCase(simpleName + suffix + ".java");
                    }
                }
                return false;
            }
        };

    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.ACTIVITYROUTER;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }
}
