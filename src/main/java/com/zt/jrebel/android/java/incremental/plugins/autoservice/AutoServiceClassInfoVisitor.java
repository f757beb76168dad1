/*
 * Extends the generic class visitor so that, during the annotation check, each resolved class type
 * listed in the AutoService annotation's "__SIMPLE_VALUE" values is passed to
 * AutoServicePlugin.addServiceInterface.
 */
package com.zt.jrebel.android.java.incremental.plugins.autoservice;

import com.zt.jrebel.android.java.incremental.info.AnnotatedElementInfo;
import com.zt.jrebel.android.java.incremental.info.AnnotationInfo;
import com.zt.jrebel.android.java.incremental.info.AnnotationValue;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.GenericClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;

public class AutoServiceClassInfoVisitor extends GenericClassInfoVisitor {
    private final AutoServicePlugin autoServicePlugin;

    private static final String AUTOSERVICE = "com.google.auto.service.AutoService";

    AutoServiceClassInfoVisitor(String className,
                                MarkedClassManager markedClasses,
                                AutoServicePlugin autoServicePlugin,
                                AnnotationMatcher matcher) {
        super(className, markedClasses, autoServicePlugin, matcher);
        this.autoServicePlugin = autoServicePlugin;
    }


    @Override
    protected void checkAnnotations(AnnotatedElementInfo element) {
        // The generic check runs first, so the matcher's marking happens whether or not any listed
        // type resolves. Types without a resolved name are skipped, e.g. an annotation listing two
        // classes of which one is unresolved records only the other.
        super.checkAnnotations(element);
        final AnnotationInfo annotation = element.getAnnotation(AUTOSERVICE);
        if (annotation != null) {
            for (AnnotationValue value : annotation.getAnnotationValues("__SIMPLE_VALUE")) {
                String resolvedClassType = value.getResolvedClassType();
                if (resolvedClassType != null) {
                    autoServicePlugin.addServiceInterface(resolvedClassType);
                }
            }
        }
    }
}
