/*
 * Lifecycle shared by all plugins: an optional source visitor, post-processing and class-removal
 * hooks, byte encoding, and a transaction of setupTransaction, commit and rollBack.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.android.java.incremental.TypeResolver;

import org.jetbrains.annotations.Nullable;

public interface Plugin {

  @Nullable
  PluginAdapter createSourceVisitor(TypeResolver resolver, String className);

  void initialPostProcess();

  void classNameRemoved(String className);

  byte[] toWire();

  void commit();

  void rollBack();

  void setupTransaction();
}
