/*
 * Keeps per-class annotation metadata alongside the marker manager and journals each change so it
 * can be undone. updateMetaData and classNameRemoved record a class's prior value the first time
 * it changes. commit discards that journal, and rollBack restores the metadata from it after the
 * manager has rolled back.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This subclass of GenericPlugin works under the assumption that when any of the classes having
 * an annotation that this plugin works on changes, all the other marked classes should be
 * recompiled as well.
 */
public abstract class ManyToOnePlugin extends GenericPlugin {

  /**
   * Sentinel compared by identity in the journal. It means the class had no metadata before, so
   * rollback removes the entry instead of restoring one.
   */
  private static final AnnotationMetaData NEW_METADATA_MARKER = new AnnotationMetaData();
  protected final Map<String, AnnotationMetaData> metadata;
  /**
   * Through putIfAbsent, keeps only the first prior value per class since the last commit or
   * rollback.
   */
  private transient Map<String, AnnotationMetaData> rollBackMetaData = new HashMap<>();

  public ManyToOnePlugin() {
    metadata = new HashMap<>();
  }

  public ManyToOnePlugin(MarkedClassManager markerManager,
      Map<String, AnnotationMetaData> metaData) {
    super(markerManager);
    this.metadata = metaData;
  }

  @Override
  public void commit() {
    super.commit();
    rollBackMetaData.clear();
  }

  @Override
  public void rollBack() {
    super.rollBack();
    rollBackMetaData();
  }

  @Override
  public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
    Set<String> extraDeps = new HashSet<>();

    for (String changedClass : changedClasses) {
      // One activated changed class is enough to pull in every marked class, so the loop stops.
      // For example, changed {A} with marks {A,B,C} yields {B,C} once the changed classes are
      // removed.
      if (markerManager.isActivated(changedClass)) {
        extraDeps.addAll(markerManager.getGloballyMarkedClasses());
        break;
      }
    }
    extraDeps.removeAll(changedClasses);
    return extraDeps;
  }

  private void rollBackMetaData() {
    for (Map.Entry<String, AnnotationMetaData> entry : rollBackMetaData.entrySet()) {
      String className = entry.getKey();
      AnnotationMetaData metaData = entry.getValue();

      if (metaData == NEW_METADATA_MARKER) {
        metadata.remove(className);
        continue;
      }

      metadata.put(className, metaData);
    }

    rollBackMetaData.clear();
  }

  @Override
  public boolean updateMetaData(String className, AnnotationMetaData meta) {
    boolean changed;

    if (metadata.containsKey(className)) {
      changed = metadata.get(className).metaDataChanged(meta);
      rollBackMetaData.putIfAbsent(className, metadata.get(className));
    } else {
      changed = true;
      rollBackMetaData.putIfAbsent(className, NEW_METADATA_MARKER);
    }
    metadata.put(className, meta);
    return changed;
  }

  @Override
  public void classNameRemoved(String className) {
    super.classNameRemoved(className);

    if (metadata.containsKey(className)) {
      rollBackMetaData.putIfAbsent(className, metadata.remove(className));
    }
  }
}
