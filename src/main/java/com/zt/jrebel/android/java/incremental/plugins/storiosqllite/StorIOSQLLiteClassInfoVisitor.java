package com.zt.jrebel.android.java.incremental.plugins.storiosqllite;

import com.zt.jrebel.android.java.incremental.info.AnnotationInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;

/**
 * Tracks whether one class carries the StorIOSQLiteType annotation and updates the table marker to
 * match once the visit ends.
 */
public class StorIOSQLLiteClassInfoVisitor extends GenericClassInfoVisitor {

    private final MarkedClassManager tableMarker;
    /**
     * Only ever set to true; the plugin creates a fresh visitor per class, so this starts false
     * for each class visited.
     */
    private boolean tableDetected;

    /**
     * Constructor
     * @param className the class being visited
     * @param markerManager AP specific marked class manager
     * @param tableMarker marked class manager for tables
     * @param plugin the StorIOSQLLitePlugin implementation that uses this visitor
     * @param annotationMatcher matches relevant annotations
     */
    public StorIOSQLLiteClassInfoVisitor(String className,
                                         MarkedClassManager markerManager,
                                         MarkedClassManager tableMarker,
                                         StorIOSQLLitePlugin plugin,
                                         AnnotationMatcher annotationMatcher) {
        super(className, markerManager, plugin, annotationMatcher);
        this.tableMarker = tableMarker;
    }

    @Override
    public void visitClassInfo(ClassInfo ci) {
        super.visitClassInfo(ci);
        AnnotationInfo annotation = ci.getAnnotation("com.pushtorefresh.storio.sqlite.annotations.StorIOSQLiteType");
        if (annotation != null) {
            tableDetected = true;
        }
    }

    @Override
    public void postProcess() {
        super.postProcess();
        // The mark is recomputed on every visit, so a class that lost the annotation stops being
        // treated as a table.
        if(tableDetected) {
            tableMarker.addClass(className);
        } else {
            tableMarker.removeMarkedClass(className);
        }
    }
}
