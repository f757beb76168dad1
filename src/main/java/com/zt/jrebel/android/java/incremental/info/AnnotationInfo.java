/*
 * One annotation as the plugins read it: its member values by member name, with each array member
 * split into its elements.
 */
package com.zt.jrebel.android.java.incremental.info;

import java.util.List;

public interface AnnotationInfo {

  /**
   * The values given to one member of the annotation, one per array element; empty when the
   * member is not given. The single-member form {@code @A(x)} is the member "__SIMPLE_VALUE".
   */
  List<? extends AnnotationValue> getAnnotationValues(String member);
}
