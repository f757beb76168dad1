/*
 * Gathers, for one class, each element whose annotation the matcher accepts, plus methods with a
 * matching parameter annotation, into one AnnotationMetaData. The visit calls fill the metadata
 * and set annotationDetected, and postProcess must come last. postProcess hands the metadata to
 * the plugin and, only when the plugin reports a change, adds the class to the marker manager or
 * removes it.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.jrebel.android.java.incremental.info.AnnotatedElementInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.ConstructorInfo;
import com.zt.jrebel.android.java.incremental.info.FieldInfo;
import com.zt.jrebel.android.java.incremental.info.MethodInfo;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

public class GenericClassInfoVisitor implements ClassInfoVisitor {

  protected static final Logger log =
      LoggerFactory.getLogger(GenericClassInfoVisitor.class);

  protected final String className;
  protected final AnnotationMetaData metadata = new AnnotationMetaData();
  protected final MarkedClassManager markerManager;
  protected final AnnotationMatcher matcher;
  protected final AnnotationProcessorPlugin plugin;
  /**
   * Set by any match and never reset, so an instance serves a single pass over a single class.
   */
  protected boolean annotationDetected;

  public GenericClassInfoVisitor(String className, MarkedClassManager markerManager,
      AnnotationProcessorPlugin plugin, AnnotationMatcher matcher) {

    this.className = className;
    this.markerManager = markerManager;
    this.matcher = matcher;
    this.plugin = plugin;
  }

  @Override public void visitClassInfo(ClassInfo ci) {
    checkAnnotations(ci);
  }

  @Override
  public void visitFieldInfo(FieldInfo fi) {
    checkAnnotations(fi);
  }

  @Override
  public void visitMethodInfo(MethodInfo mi) {
    checkAnnotations(mi);
    // A method that is annotated itself and also has an annotated parameter has metadata.add
    // called twice.
    if (mi.hasAnnotatedParameter(matcher)) {
      annotationDetected = true;
      metadata.add(mi);
    }
  }

  @Override public void visitConstructorInfo(ConstructorInfo ci) {
    checkAnnotations(ci);
  }

  protected void checkAnnotations(AnnotatedElementInfo info) {
    if (info.hasAnnotation(matcher)) {
      annotationDetected = true;
      metadata.add(info);
    }
  }

  @Override
  public void postProcess() {
    boolean changedMembers = plugin.updateMetaData(className, metadata);

    // if this is annotated and the metadata for class changed
    if (annotationDetected && changedMembers) {
      markerManager.addClass(className);

      // if not annotated anymore, but metadata changed
    } else if (changedMembers) {
      markerManager.removeMarkedClass(className);
    }
  }
}
