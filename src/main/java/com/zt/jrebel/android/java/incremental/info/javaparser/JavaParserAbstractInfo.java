/*
 * Supplies the annotation queries of AnnotatedElementInfo for any parsed declaration node.
 * Subclasses pass their node and a TypeResolver, and getAnnotationInfos turns the node's
 * annotations into JavaParserAnnotationInfo objects on first use. hasAnnotation, getAnnotation and
 * the subclasses' toString all read that one map.
 */
package com.zt.jrebel.android.java.incremental.info.javaparser;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.info.AnnotatedElementInfo;
import com.zt.jrebel.android.java.incremental.info.AnnotationInfo;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.shaded.com.github.javaparser.ast.Node;
import com.zt.shaded.com.github.javaparser.ast.body.AnnotableNode;
import com.zt.shaded.com.github.javaparser.ast.expr.AnnotationExpr;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the element views over a parsed declaration. Annotations are keyed by their resolved
 * name, sorted, so descriptions do not depend on the order the annotations are written in.
 */
public abstract class JavaParserAbstractInfo implements AnnotatedElementInfo {

  private final TypeResolver resolver;
  private final Node declaration;
  /**
   * Built on the first getAnnotationInfos call and reused afterwards.
   */
  private Map<String, JavaParserAnnotationInfo> annotationInfos;

  protected JavaParserAbstractInfo(TypeResolver resolver, Node declaration) {
    this.resolver = resolver;
    this.declaration = declaration;
  }

  public TypeResolver getResolver() {
    return resolver;
  }

  public Node getDeclaration() {
    return declaration;
  }

  /**
   * The annotations of the declaration itself; empty for a node that cannot carry any.
   */
  public Map<String, JavaParserAnnotationInfo> getAnnotationInfos() {
    if (annotationInfos == null) {
      // Nodes that are not an AnnotableNode get an empty map, so lookups on them simply find
      // nothing.
      if (declaration instanceof AnnotableNode) {
        annotationInfos = parseAnnotationInfos(((AnnotableNode) declaration).getAnnotations());
      } else {
        annotationInfos = Collections.emptyMap();
      }
    }
    return annotationInfos;
  }

  /**
   * An annotation whose type cannot be resolved is kept under the name as written.
   */
  protected Map<String, JavaParserAnnotationInfo> parseAnnotationInfos(List<AnnotationExpr> annotations) {
    Map<String, JavaParserAnnotationInfo> infos = new TreeMap<>();
    if (annotations != null) {
      for (AnnotationExpr annotation : annotations) {
        // The declaration is the scope the annotation's name is resolved in; null means it could
        // not be resolved.
        String name = resolver.resolve(declaration, annotation);
        if (name == null) {
          name = annotation.getName().toStringWithoutComments();
        }
        // Two annotations with the same name share one key, so the later replaces the earlier; a
        // repeated annotation keeps only its last use.
        infos.put(name, new JavaParserAnnotationInfo(name, annotation, resolver, declaration));
      }
    }
    return infos;
  }

  @Override
  public boolean hasAnnotation(AnnotationMatcher matcher) {
    // The matcher sees the same keys that getAnnotation uses, so an unresolved annotation is
    // matched by its written name, e.g. "Bind" rather than a qualified name.
    for (String name : getAnnotationInfos().keySet()) {
      if (matcher.matches(name)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  @Override
  public AnnotationInfo getAnnotation(String annotationName) {
    return getAnnotationInfos().get(annotationName);
  }
}
