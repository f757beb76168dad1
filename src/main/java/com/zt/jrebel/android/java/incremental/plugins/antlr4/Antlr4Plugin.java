/*
 * Keeps classes annotated with the ANTLR RuleDependency annotations as the persisted marks of the
 * superclass, and separately watches the NotNull and Nullable annotations for a single round.
 * Scanning runs both through one combined visitor. The nullability set is transient, left out of
 * toWire and emptied on each commit and rollBack, so it never outlives a round; isActivated is
 * true when either set is active.
 */
package com.zt.jrebel.android.java.incremental.plugins.antlr4;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.MultiClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.ManyToOnePlugin;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class Antlr4Plugin extends ManyToOnePlugin {

    /**
     * Only these two exact names feed the short-lived nullability set.
     */
    private static final AnnotationMatcher NULLABILITY_MATCHER = AnnotationMatchers.specific("org.antlr.v4.runtime.misc" +
            ".NotNull", "org.antlr.v4.runtime.misc.Nullable");
    /**
     * Returned by getAnnotationMatcher, so these are the marks the superclass keeps and
     * serializes.
     */
    private static final AnnotationMatcher RULE_DEPENDENCY_MATCHER = AnnotationMatchers.specific
            ("org.antlr.v4.runtime.RuleDependencies", "org.antlr.v4.runtime.RuleDependency");


    public Antlr4Plugin() {
    }

    private Antlr4Plugin(Antlr4PluginData data) {
        super(new MarkedClassManager(data.markedClasses), AnnotationMetaData.metaDataFromWire(data.metadata));
    }

    public static Antlr4Plugin deserialize(ByteString data) throws IOException {
        return new Antlr4Plugin(Antlr4PluginData.ADAPTER.decode(data));
    }

    @Override
    public byte[] toWire() {
        // Only the rule dependency marks and metadata are written; nullabilityAnnos is left out.
        return new Antlr4PluginData.Builder()
                .markedClasses(markerManager.toWire())
                .metadata(AnnotationMetaData.metaDataToWire(metadata)).build().encode();
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.ANTLR4;
    }

    /**
     * Starts empty in every instance, including one built by deserialize.
     */
    private final transient MarkedClassManager nullabilityAnnos = new MarkedClassManager();

    @Nullable
    @Override
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        // The nullability visitor gets this plugin, its own set and its own matcher; the
        // superclass visitor handles the rule dependency marks.
        return new MultiClassInfoVisitor(new GenericClassInfoVisitor(className, nullabilityAnnos, this,
                NULLABILITY_MATCHER), super.createClassInfoVisitor(className));
    }

    @Override
    public boolean isActivated() {
        return nullabilityAnnos.isActivated() || super.isActivated();
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return RULE_DEPENDENCY_MATCHER;
    }

    @Override
    public void commit() {
        super.commit();
        // Cleared rather than committed, so nullability marks count only for the round just
        // finished.
        nullabilityAnnos.clear();
    }

    @Override
    public void rollBack() {
        super.rollBack();
        nullabilityAnnos.clear();
    }
}
