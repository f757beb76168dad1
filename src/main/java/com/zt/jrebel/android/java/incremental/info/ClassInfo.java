/*
 * The view of one declared class that plugins use: its names, its direct interfaces and its
 * annotations.
 */
package com.zt.jrebel.android.java.incremental.info;

public interface ClassInfo extends AnnotatedElementInfo {

  String getClassName();

  String getSuperClassName();

  /**
   * True when the class's own implements clause names the interface.
   */
  boolean implementsInterface(String fullClassName);
}
