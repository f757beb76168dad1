package com.zt.jrebel.android.java.incremental.info;

import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;

import org.jetbrains.annotations.Nullable;

/**
 * A class, field, method or constructor as the annotation plugins see it. Implementations give a
 * toString that describes the element and its annotations, which AnnotationMetaData compares
 * between builds.
 */
public interface AnnotatedElementInfo {

  /**
   * True when one of the element's annotations, by resolved name, is accepted by the matcher.
   */
  boolean hasAnnotation(AnnotationMatcher matcher);

  /**
   * The annotation of the given resolved name, or null when the element does not carry it.
   */
  @Nullable
  AnnotationInfo getAnnotation(String annotationName);
}
