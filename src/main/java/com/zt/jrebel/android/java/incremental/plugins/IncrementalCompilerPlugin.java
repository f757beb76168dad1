/*
 * Plugin identified by a string id that can wrap an ASM class visitor per class and reports
 * classes to recompile.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.shaded.org.objectweb.asm.ClassVisitor;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface IncrementalCompilerPlugin extends Plugin {

  String getId();

  Set<String> getClassesToRecompile();

  @Nullable
  ClassVisitor createBytecodeVisitor(ClassVisitor cv, String className);
}
