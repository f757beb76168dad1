/*
 * Holds one parameter's name, resolved type and annotations exactly as given to the constructor;
 * nothing is computed or resolved here.
 */
package com.zt.jrebel.android.java.incremental.info;

import java.util.Map;

/**
 * A method parameter with its resolved type and its annotations, keyed by resolved annotation
 * name.
 */
public class Parameter {

  private final String name;
  private final String type;
  private final Map<String, ? extends AnnotationInfo> annotationInfos;

  /**
   * The annotation map is stored as passed, so later changes to it show through
   * getAnnotationInfos.
   */
  public Parameter(String name, String resolvedType, Map<String, ? extends AnnotationInfo> annotationInfos) {
    this.name = name;
    this.type = resolvedType;
    this.annotationInfos = annotationInfos;
  }

  public String getType() {
    return type;
  }

  public Map<String, ? extends AnnotationInfo> getAnnotationInfos() {
    return annotationInfos;
  }
}
