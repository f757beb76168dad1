/*
 * A field seen through its annotations and its declared type.
 */
package com.zt.jrebel.android.java.incremental.info;

public interface FieldInfo extends AnnotatedElementInfo {

  TypeInfo getType();
}
