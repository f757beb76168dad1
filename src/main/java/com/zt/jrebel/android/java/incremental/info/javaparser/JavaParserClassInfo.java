package com.zt.jrebel.android.java.incremental.info.javaparser;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.shaded.com.github.javaparser.ast.Node;
import com.zt.shaded.com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.EnumDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zt.shaded.com.github.javaparser.ast.type.ClassOrInterfaceType;

import java.util.List;

/**
 * Class view over a parsed type declaration. The class, superclass and interface names are
 * resolved through the resolver on every call rather than stored.
 */
public class JavaParserClassInfo extends JavaParserAbstractInfo implements ClassInfo {

  private final String className;
  private final ClassOrInterfaceType superType;
  private final List<ClassOrInterfaceType> interfaceTypes;

  JavaParserClassInfo(String className, TypeDeclaration td, TypeResolver resolver) {
    super(resolver, td);

    // Only a class's single extends entry is taken as the superclass. An interface, or a class
    // with none, leaves it null, which getSuperClassName reports as java.lang.Object; what an
    // interface extends are its interfaces.
    if (td instanceof ClassOrInterfaceDeclaration) {
      ClassOrInterfaceDeclaration cd = ((ClassOrInterfaceDeclaration) td);
      List<ClassOrInterfaceType> supers = cd.getExtends();
      if (supers.size() == 1 && !cd.isInterface()) {
        superType = supers.get(0);
      } else {
        superType = null;
      }
      interfaceTypes = cd.isInterface() ? supers : cd.getImplements();
    } else if (td instanceof EnumDeclaration) {
      EnumDeclaration ed = ((EnumDeclaration) td);
      superType = null;
      interfaceTypes = ed.getImplements();
    } else {
      superType = null;
      interfaceTypes = null;
    }

    this.className = className;
  }

  public String getClassName() {
    return getResolver().resolve(getDeclaration(), className);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (JavaParserAnnotationInfo info : getAnnotationInfos().values()) {
      builder.append(info.toString()).append(";");
    }
    builder.append(":").append(getClassName());
    return builder.toString();
  }

  @Override
  public String getSuperClassName() {
    // A missing superclass is reported as java.lang.Object, including for enums and interfaces.
    if (superType == null) {
      return "java.lang.Object";
    }
    return getResolver().resolve(getDeclaration(), superType);
  }

  @Override
  public boolean implementsInterface(String fullClassName) {
    TypeResolver resolver = getResolver();
    Node scope = getDeclaration();

    // Only the types listed in this declaration's implements clause (an interface's extends
    // clause) are checked, so inherited interfaces are not found. The list is null for
    // declarations that are neither classes, interfaces nor enums.
    if (interfaceTypes != null) {
      for (ClassOrInterfaceType interfaceType : interfaceTypes) {
        if (fullClassName.equals(resolver.resolve(scope, interfaceType))) {
          return true;
        }
      }
    }

    return false;
  }
}
