/*
 * Describes one parsed field declaration for the annotation plugins, giving its declared type as a
 * TypeInfo and a description text that AnnotationMetaData compares between builds.
 */
package com.zt.jrebel.android.java.incremental.info.javaparser;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.info.FieldInfo;
import com.zt.jrebel.android.java.incremental.info.TypeInfo;
import com.zt.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.VariableDeclarator;

import java.lang.reflect.Modifier;

/**
 * A field declaration; one declaration may declare several variables of the same type.
 */
public class JavaParserFieldInfo extends JavaParserAbstractInfo implements FieldInfo {

  private final FieldDeclaration fd;

  JavaParserFieldInfo(TypeResolver resolver, FieldDeclaration fd) {
    super(resolver, fd);
    this.fd = fd;
  }

  @Override
  public TypeInfo getType() {
    // A new type view is made on each call; all variables of the declaration share this one
    // declared type.
    return new JavaParserTypeInfo(fd.getType(), getResolver());
  }

  /**
   * Modifiers, type and variable names, followed directly by each annotation, e.g.
   * "private int a, b@icepick.State". Initial values are left out.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // The modifier bits are rendered in Java's canonical order, e.g. "private static final", and
    // are empty for a package-private field, which is why the space is added only when there is
    // text.
    String modifiers = Modifier.toString(fd.getModifiers());
    if (!modifiers.isEmpty()) {
      builder.append(modifiers).append(' ');
    }
    builder.append(fd.getType().toStringWithoutComments()).append(' ');
    boolean first = true;
    for (VariableDeclarator variable : fd.getVariables()) {
      if (!first) {
        builder.append(", ");
      }
      first = false;
      // Only the names are printed, so a change to an initial value alone does not count as a
      // change.
      builder.append(variable.getId().toStringWithoutComments());
    }
    for (JavaParserAnnotationInfo info : getAnnotationInfos().values()) {
      builder.append(info.toString());
    }
    return builder.toString();
  }
}
