/*
 * Tracks classes that use MPermissions annotations, and names the proxy file to delete when a
 * class stops using them. The marker manager and metadata from ManyToOnePlugin are saved by toWire
 * as MPermissionsPluginData and restored by deserialize. Since each class has its own proxy, it
 * returns no extra classes to recompile, and its delete list holds only per-class companions.
 */
package com.zt.jrebel.android.java.incremental.plugins.mpermissions;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.ManyToOnePlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.shaded.okio.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static com.zt.jrebel.android.java.incremental.plugins.SiblingDeleteSpec.generatedWithSuffix;

/**
 * Plugin for MPermissions: a class with methods annotated with PermissionGrant, PermissionDenied
 * or ShowRequestPermissionRationale gets a generated "$$PermissionProxy" class of its own.
 */
public class MPermissionsPlugin extends ManyToOnePlugin {

    /**
     * Any annotation type under this package prefix marks a class, which covers all three method
     * annotations named above.
     */
    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.prefix("com.zhy.m.permission.");

    public MPermissionsPlugin() {
    }

    /**
     * Reached only through deserialize, which decodes bytes written by toWire.
     */
    private MPermissionsPlugin(MPermissionsPluginData data) {
        super(new MarkedClassManager(data.markerManager), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    /**
     * Decodes the message that toWire produced; an IOException from a malformed message goes to
     * the caller.
     */
    public static MPermissionsPlugin deserialize(ByteString data) throws IOException {
        return new MPermissionsPlugin(MPermissionsPluginData.ADAPTER.decode(data));
    }

    @Override
    public byte[] toWire() {
        // The two setters must match what the private constructor reads: markerManager and
        // metadata.
        MPermissionsPluginData.Builder data = new MPermissionsPluginData.Builder();
        data.markerManager(markerManager.toWire());
        data.metadata(AnnotationMetaData.metaDataToWire(metadata));
        return data.build().encode();
    }

    /**
     * Each class has a generated file of its own, so a change needs no other class processed: only
     * the metadata bookkeeping of ManyToOnePlugin is used.
     */
    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        // Collections.emptySet is immutable, so a caller must copy it before adding classes to it.
        return Collections.emptySet();
    }

    /**
     * Removes the "$$PermissionProxy" companion of each class that is no longer marked.
     */
    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> specs = new ArrayList<>();
        // Example: with com.a.MainActivity unmarked, this yields a spec for
        // MainActivity$$PermissionProxy beside it.
        for (String className : markerManager.getUnmarkedClasses()) {
            specs.add(generatedWithSuffix(className, "$$PermissionProxy"));
        }
        return specs;
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.MPERMISSIONS;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }
}
