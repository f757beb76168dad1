/*
 * Views one parsed constructor declaration for the annotation plugins; annotation lookup comes
 * from JavaParserAbstractInfo, and toString gives the description that AnnotationMetaData stores.
 */
package com.zt.jrebel.android.java.incremental.info.javaparser;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.info.ConstructorInfo;
import com.zt.shaded.com.github.javaparser.ast.body.ConstructorDeclaration;

public class JavaParserConstructorInfo extends JavaParserAbstractInfo implements ConstructorInfo {

  private final ConstructorDeclaration cd;

  JavaParserConstructorInfo(TypeResolver resolver, ConstructorDeclaration cd) {
    super(resolver, cd);
    this.cd = cd;
  }

  /**
   * The declaration text followed directly by each annotation, as for methods.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(cd.getDeclarationAsString());
    // Annotations come in sorted name order, so reordering them in the source keeps the
    // description equal.
    for (JavaParserAnnotationInfo info : getAnnotationInfos().values()) {
      builder.append(info.toString());
    }
    return builder.toString();
  }
}
