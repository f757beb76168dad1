/*
 * Base for compiler plugins that supplies inert defaults: both visitor factories return null and
 * the lifecycle hooks do nothing. Subclasses must provide the id, the classes to recompile, commit
 * and rollBack.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.shaded.org.objectweb.asm.ClassVisitor;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractCompilerPlugin implements IncrementalCompilerPlugin {

  @Override
  public abstract String getId();

  /**
   * Null means this plugin contributes no bytecode visitor for the class.
   */
  @Nullable
  @Override
  public ClassVisitor createBytecodeVisitor(ClassVisitor cv, String className) {
    return null;
  }

  @Nullable
  @Override
  public PluginAdapter createSourceVisitor(TypeResolver resolver, String className) {
    return null;
  }

  @Override
  public abstract Set<String> getClassesToRecompile();

  @Override
  public void initialPostProcess() {
  }

  @Override
  public void classNameRemoved(String className) {
  }

  @Override
  public abstract void commit();

  @Override
  public abstract void rollBack();

  @Override
  public void setupTransaction() {
  }
}
