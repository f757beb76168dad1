/*
 * A predicate over resolved annotation names, built by AnnotationMatchers and passed to
 * hasAnnotation.
 */
package com.zt.jrebel.android.java.incremental.plugins;

/**
 * Decides whether an annotation, given by its resolved name, is one a plugin cares about.
 */
public interface AnnotationMatcher {

  boolean matches(String annotationName);
}
