/*
 * Tracks classes annotated with AutoService and the service interface names they declare, to
 * delete files under META-INF.services when marked classes change. AutoServiceClassInfoVisitor
 * feeds names into serviceInterfaces through addServiceInterface, while the marker manager records
 * which classes carry the annotation. getFilesToDelete then matches files against those names. The
 * marker manager, the metadata and the interface set are all written by toWire and read back by
 * deserialize.
 */
package com.zt.jrebel.android.java.incremental.plugins.autoservice;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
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
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class AutoServicePlugin extends ManyToOnePlugin {
    // Populated when the files are scanned
    private Set<String> serviceInterfaces = new HashSet<>();

    /**
     * Starts with an empty interface set and relies on ManyToOnePlugin's no-argument constructor
     * for the marker manager and the metadata.
     */
    public AutoServicePlugin() {}

    private AutoServicePlugin(AutoServicePluginData data) {
        super(new MarkedClassManager(data.markedClasses), AnnotationMetaData.metaDataFromWire(data.metadata));
        // Copying the decoded list into a HashSet collapses duplicate names from the wire into
        // one.
        this.serviceInterfaces = new HashSet<>(data.serviceInterfaces);
    }

    public static AutoServicePlugin deserialize(ByteString data) throws IOException {
        return new AutoServicePlugin(AutoServicePluginData.ADAPTER.decode(data));
    }


    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.AUTOSERVICE;
    }

    @Override
    public byte[] toWire() {
        // The set is copied into a list for the message, so its order follows HashSet iteration.
        return new AutoServicePluginData.Builder()
                .markedClasses(this.markerManager.toWire())
                .serviceInterfaces(new ArrayList<>(this.serviceInterfaces))
                .metadata(AnnotationMetaData.metaDataToWire(this.metadata))
                .build().encode();
    }

    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.specific("com.google.auto.service.AutoService");
    @Override
    public AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    @Nullable
    @Override
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        return new AutoServiceClassInfoVisitor(className, markerManager, this, getAnnotationMatcher());
    }


    /**
     * Set semantics make repeated calls with one name harmless; nothing here removes names, so the
     * set covers every scan since the plugin was built or restored.
     */
    void addServiceInterface(String serviceType) {
        serviceInterfaces.add(serviceType);
    }


    @Override
    public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
        List<DeleteSpec> deletes = new ArrayList<>();

        // A spec is emitted only when the marker manager reports activated classes. It targets the
        // siblings of the placeholder name META-INF.services.Dummy with kind CLASSES and deletes a
        // file whose whole name equals a recorded interface, e.g. a file named x.y.Service once
        // that name was added.
        if (!markerManager.getActivatedClasses().isEmpty()) {
            deletes.add(new SiblingDeleteSpec("META-INF.services.Dummy", EnumSet.of(DeleteSpec.Kind.CLASSES)) {
                @Override
                public boolean shouldDelete(String simpleName, String filename) {
                    return serviceInterfaces.contains(filename);
                }
            });
        }
        return deletes;
    }
}
