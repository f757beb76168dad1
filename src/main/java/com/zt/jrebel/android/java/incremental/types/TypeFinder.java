/*
 * Declares a single existence check for a class, looked up by its binary name.
 */
package com.zt.jrebel.android.java.incremental.types;

/**
 * Tells whether a class of the given binary name (nested classes joined by '$') is known.
 */
public interface TypeFinder {

    boolean exists(String fullTypeName);
}
