/*
 * Base for annotation-processor plugins with inert defaults. Every visitor factory returns null,
 * no extra classes are recompiled, no files are deleted and a change in processor arguments never
 * forces recompilation. Subclasses still supply commit, rollBack and the remaining interface
 * members.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractProcessingPlugin implements AnnotationProcessorPlugin {

  @Override
  @Nullable
  @Deprecated
  public PluginAdapter createSourceVisitor(TypeResolver resolver, String className) {
    return null;
  }

  @Nullable
  @Override
  public ClassInfoVisitor createAptSourceVisitor(String className) {
    return null;
  }

  @Nullable
  @Override
  public ClassInfoVisitor createClassInfoVisitor(String className) {
    return null;
  }

  @Override
  public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
    return Collections.emptySet();
  }

  @Override
  public void initialPostProcess() {
    // NOOP
  }

  @Override
  public List<DeleteSpec> getFilesToDelete(Set<File> changedSources) {
    return Collections.emptyList();
  }

  @Override
  public void classNameRemoved(String className) {
    // NOOP
  }

  @Override
  public void unmarkChangedSource(Set<File> changedSources) {
  }

  @Override
  public abstract void commit();

  @Override
  public abstract void rollBack();

  @Override
  public void setupTransaction() {
  }

  /**
   * Returning true by default makes every class's metadata count as changed.
   * GenericClassInfoVisitor therefore marks each annotated class and unmarks each other class on
   * every pass.
   */
  @Override public boolean updateMetaData(String className, AnnotationMetaData metaData) {
    return true;
  }

  @Override public boolean recomileOnProcessorArgsChanges(List<String> changedArguments) {
    return false;
  }
}
