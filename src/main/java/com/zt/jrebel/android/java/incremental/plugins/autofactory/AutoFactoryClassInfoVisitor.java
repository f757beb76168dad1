/*
 * Extends the generic annotation visitor for the AutoFactory plugin, so that the constructors of a
 * flagged class are kept in the metadata even when they carry no annotations of their own.
 */
package com.zt.jrebel.android.java.incremental.plugins.autofactory;

import com.zt.jrebel.android.java.incremental.info.ConstructorInfo;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;

/**
 * The factory generated for a class annotated with @AutoFactory has a create method per
 * constructor, so for such a class every constructor (with its @Provided parameters) belongs to
 * the metadata, annotated or not. The class is visited before its constructors.
 */
class AutoFactoryClassInfoVisitor extends GenericClassInfoVisitor {

    AutoFactoryClassInfoVisitor(String className, MarkedClassManager markerManager,
                                AutoFactoryPlugin plugin, AnnotationMatcher matcher) {
        super(className, markerManager, plugin, matcher);
    }

    @Override
    public void visitConstructorInfo(ConstructorInfo ci) {
        // annotationDetected is the inherited flag, read after super's own handling; when it is
        // false, only that generic handling applies.
        super.visitConstructorInfo(ci);
        if (annotationDetected) {
            metadata.add(ci);
        }
    }
}
