/*
 * The view of a declared type that plugins use to learn its resolved name.
 */
package com.zt.jrebel.android.java.incremental.info;

public interface TypeInfo {

  /**
   * The resolved name of the type without its type arguments, e.g. "java.util.List" for
   * List&lt;String&gt;; null when it cannot be resolved.
   */
  String getRawType();
}
