package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Plugin tied to an annotation processor. The visitors it creates collect per-class metadata and
 * pass it back through updateMetaData.
 */
public interface AnnotationProcessorPlugin extends Plugin {

  AnnotationProcessorType getType();

  @Nullable
  ClassInfoVisitor createClassInfoVisitor(String className);

  @Nullable
  ClassInfoVisitor createAptSourceVisitor(String className);

  boolean isActivated();

  /**
   * Classes to recompile in addition to the changed ones.
   */
  Set<String> getExtraClassesToRecompile(Set<String> changedClasses);

  /**
   * Generated files to remove for the changed sources. WipeUtil.wipeAllBySpecs applies these
   * specs.
   */
  List<DeleteSpec> getFilesToDelete(Set<File> changedSources);

  void unmarkChangedSource(Set<File> changedSources);

  /**
   * {@link AnnotationProcessorPlugin} can choose to override this if more processing of the meta
   * data needs to happen before storing it to the internal cache.
   *
   * @return true if the metadata actually changed, false otherwise
   */
  boolean updateMetaData(String className, AnnotationMetaData metaData);

  /**
   * changedArguments contains the list of changed processor arguments.
   *
   * @return true if re-compilation should be triggered
   */
  boolean recomileOnProcessorArgsChanges(List<String> changedArguments);
}
