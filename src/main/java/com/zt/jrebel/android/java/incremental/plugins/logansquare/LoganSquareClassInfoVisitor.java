/*
 * Extends the generic visitor so that a class annotated with JsonObject adds every field and
 * method to the plugin's metadata, not only the members whose annotations the matcher accepts.
 * visitClassInfo sets a flag that the later field and method visits read.
 */
package com.zt.jrebel.android.java.incremental.plugins.logansquare;

import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.jrebel.android.java.incremental.info.FieldInfo;
import com.zt.jrebel.android.java.incremental.info.MethodInfo;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;

/**
 * With a field detection policy, @JsonObject also maps fields and accessors that carry no
 * annotation, so for a class with @JsonObject every field and method declaration belongs to the
 * metadata. The class is visited before its members.
 */
class LoganSquareClassInfoVisitor extends GenericClassInfoVisitor {

    private static final String JSON_OBJECT = "com.bluelinelabs.logansquare.annotation.JsonObject";

    /**
     * False until visitClassInfo runs, so a member visited before it gets only the superclass
     * handling.
     */
    private boolean jsonObject;

    LoganSquareClassInfoVisitor(String className, MarkedClassManager markerManager,
                                LoganSquarePlugin plugin, AnnotationMatcher matcher) {
        super(className, markerManager, plugin, matcher);
    }

    @Override
    public void visitClassInfo(ClassInfo ci) {
        super.visitClassInfo(ci);
        // Set after the superclass call, so the generic marking of the class happens whether or
        // not JsonObject is present.
        jsonObject = ci.getAnnotation(JSON_OBJECT) != null;
    }

    @Override
    public void visitFieldInfo(FieldInfo fi) {
        super.visitFieldInfo(fi);
        if (jsonObject) {
            // Added in addition to whatever the superclass did with this field, because
            // unannotated fields of a JsonObject class also shape the generated mapper.
            metadata.add(fi);
        }
    }

    @Override
    public void visitMethodInfo(MethodInfo mi) {
        super.visitMethodInfo(mi);
        if (jsonObject) {
            metadata.add(mi);
        }
    }
}
