/*
 * Collects what one class tells the AndroidAnnotations plugin. visitClassInfo records whether the
 * class is enhanced and visitFieldInfo gathers the injected types; postProcess then reports the
 * dependencies to the plugin and updates the shared enhanced-component marks. One instance serves
 * one class, and postProcess must come after the visits because it reads their results.
 */
package com.zt.jrebel.android.java.incremental.plugins.androidannotations;

import com.zt.jrebel.android.java.incremental.info.AnnotationInfo;
import com.zt.jrebel.android.java.incremental.info.AnnotationValue;
import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.ConstructorInfo;
import com.zt.jrebel.android.java.incremental.info.FieldInfo;
import com.zt.jrebel.android.java.incremental.info.MethodInfo;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether one class is an enhanced component (annotated with one of the
 * org.androidannotations.annotations.E* class annotations, such as EActivity or EBean) and which
 * classes are injected into it with @Bean. Enhanced components are marked when they become
 * enhanced and unmarked when they stop being so.
 */
public class AndroidAnnotationsVisitor implements ClassInfoVisitor {

    private static final AnnotationMatcher ENHANCED_MATCHER = AnnotationMatchers.prefix("org.androidannotations.annotations.E");
    private static final String BEAN = "org.androidannotations.annotations.Bean";

    private final String className;
    private final MarkedClassManager enhancedComponents;
    private final AndroidAnnotationsPlugin plugin;
    /**
     * Injected class names in first-seen order, without duplicates.
     */
    private final List<String> injectedTypes = new ArrayList<>();
    /**
     * Stays false if visitClassInfo never runs, which postProcess treats as not enhanced.
     */
    private boolean enhanced;

    public AndroidAnnotationsVisitor(String className, MarkedClassManager enhancedComponents, AndroidAnnotationsPlugin plugin) {
        this.className = className;
        this.enhancedComponents = enhancedComponents;
        this.plugin = plugin;
    }

    @Override
    public void visitClassInfo(ClassInfo ci) {
        enhanced = ci.hasAnnotation(ENHANCED_MATCHER);
    }

    /**
     * The injected class is the one given to @Bean, else the type of the field.
     */
    @Override
    public void visitFieldInfo(FieldInfo fi) {
        AnnotationInfo bean = fi.getAnnotation(BEAN);
        if (bean == null) {
            return;
        }
        String injected = null;
        // injected ends as the result for the last value, so a null there falls back to the field
        // type even if an earlier value resolved.
        for (AnnotationValue value : bean.getAnnotationValues("__SIMPLE_VALUE")) {
            injected = value.getResolvedClassType();
        }
        if (injected == null) {
            injected = fi.getType().getRawType();
        }
        // Skips a field whose type gives no raw type, and a class already listed by another field.
        if (injected != null && !injectedTypes.contains(injected)) {
            injectedTypes.add(injected);
        }
    }

    @Override
    public void visitMethodInfo(MethodInfo mi) {
    }

    @Override
    public void visitConstructorInfo(ConstructorInfo ci) {
    }

    @Override
    public void postProcess() {
        // Called on every pass, also with an empty list when no @Bean field remains.
        plugin.registerDeps(className, injectedTypes);
        // An enhanced class that is already globally marked is left as it is; a class that is not
        // enhanced is unmarked whether or not it was marked.
        if (enhanced && !enhancedComponents.isGloballyMarked(className)) {
            enhancedComponents.addClass(className);
        } else if (!enhanced) {
            enhancedComponents.removeMarkedClass(className);
        }
    }
}
