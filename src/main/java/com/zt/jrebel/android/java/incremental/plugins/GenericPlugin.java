/*
 * Annotation-processor plugin that tracks annotated classes in a MarkedClassManager. Each class
 * gets a GenericClassInfoVisitor built from the subclass's matcher. Commit, rollBack, wire
 * encoding, activation and class removal all delegate to that manager.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import org.jetbrains.annotations.Nullable;

public abstract class GenericPlugin extends AbstractProcessingPlugin {

  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected final MarkedClassManager markerManager;

  public GenericPlugin() {
    markerManager = new MarkedClassManager();
  }

  /**
   * Takes an existing manager, as ManyToOnePlugin passes in. The no-argument constructor starts
   * from an empty one.
   */
  public GenericPlugin(MarkedClassManager markerManager) {
    this.markerManager = markerManager;
  }

  protected abstract AnnotationMatcher getAnnotationMatcher();

  @Override
  public void commit() {
    markerManager.commit();
  }

  @Override
  public void rollBack() {
    markerManager.rollBack();
  }

  @Override
  public byte[] toWire() {
    return markerManager.toWire().encode();
  }

  @Nullable
  @Override
  public ClassInfoVisitor createClassInfoVisitor(String className) {
    return new GenericClassInfoVisitor(className, markerManager, this, getAnnotationMatcher());
  }

  @Override
  public boolean isActivated() {
    return markerManager.isActivated();
  }

  @Override
  public void classNameRemoved(String className) {
    markerManager.removeMarkedClass(className);
  }
}
