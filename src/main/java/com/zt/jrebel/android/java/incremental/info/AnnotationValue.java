/*
 * One value given to an annotation member, queried only for the class it names when it is a class
 * literal.
 */
package com.zt.jrebel.android.java.incremental.info;

import org.jetbrains.annotations.Nullable;

public interface AnnotationValue {

  /**
   * For a class literal such as {@code Foo.class}, the resolved name of the class; null for any
   * other value or a class that cannot be resolved.
   */
  @Nullable
  String getResolvedClassType();
}
