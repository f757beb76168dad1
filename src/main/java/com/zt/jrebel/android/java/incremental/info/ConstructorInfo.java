/*
 * A constructor seen only through its annotations and its description.
 */
package com.zt.jrebel.android.java.incremental.info;

public interface ConstructorInfo extends AnnotatedElementInfo {
}
