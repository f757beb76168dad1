/*
 * Describes a method for annotation matching: its parameters, annotated parameters, return type
 * and whether it is static.
 */
package com.zt.jrebel.android.java.incremental.info;

import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;

import java.util.List;

public interface MethodInfo extends AnnotatedElementInfo {

  List<String> getResolvedParamTypes();

  boolean hasAnnotatedParameter(AnnotationMatcher matcher);

  boolean isStatic();

  List<Parameter> getParameters();

  TypeInfo getReturnType();
}
