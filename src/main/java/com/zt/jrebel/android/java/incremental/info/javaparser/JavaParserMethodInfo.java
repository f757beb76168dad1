/*
 * Adapts a parsed method declaration to MethodInfo by resolving parameter types through the shared
 * TypeResolver. getParameters resolves them once and caches the result, and getResolvedParamTypes
 * reads that cache. hasAnnotatedParameter reads the declaration's raw parameters instead, so it
 * also sees parameters that the cache leaves out.
 */
package com.zt.jrebel.android.java.incremental.info.javaparser;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.info.Infos;
import com.zt.jrebel.android.java.incremental.info.MethodInfo;
import com.zt.jrebel.android.java.incremental.info.Parameter;
import com.zt.jrebel.android.java.incremental.info.TypeInfo;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.shaded.com.github.javaparser.ast.body.MethodDeclaration;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class JavaParserMethodInfo extends JavaParserAbstractInfo implements MethodInfo {

  private final TypeInfo returnType;
  private final MethodDeclaration md;
  /**
   * Null until the first getParameters call. After that it holds only parameters whose type
   * resolved to a non-null, non-primitive name.
   */
  private List<Parameter> resolvedParams;

  JavaParserMethodInfo(TypeResolver resolver, MethodDeclaration md) {
    super(resolver, md);
    this.md = md;
    returnType = new JavaParserTypeInfo(md.getType(), resolver);
  }

  @Override
  public List<String> getResolvedParamTypes() {
    List<String> result = new ArrayList<>();

    for (Parameter param : getParameters()) {
      // getParameters has already dropped primitive types, so every cached parameter passes this
      // check. For example, (int n, String s) yields only the resolved name for s.
      if (!Infos.isPrimitiveOrVoid(param.getType())) {
        result.add(param.getType());
      }
    }

    return result;
  }

  @Override
  public boolean hasAnnotatedParameter(AnnotationMatcher matcher) {
    // traverse all parameters of the method, whatever their type
    for (com.zt.shaded.com.github.javaparser.ast.body.Parameter parameter : md.getParameters()) {
      // traverse all annotations of the parameter
      for (String name : parseAnnotationInfos(parameter.getAnnotations()).keySet()) {
        if (matcher.matches(name)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public List<Parameter> getParameters() {
    // Resolution runs once per instance. Later calls return the same mutable list, so a caller
    // that changes it changes the cache.
    if (resolvedParams == null) {
      resolvedParams = new ArrayList<>();

      for (com.zt.shaded.com.github.javaparser.ast.body.Parameter param : md.getParameters()) {
        // Types are resolved with the method declaration as scope. A null result or a primitive
        // drops the parameter, so (int n, List x) keeps only x.
        String resolved = getResolver().resolve(md, param.getType());
        if (resolved != null && !Infos.isPrimitiveOrVoid(resolved)) {
          resolvedParams.add(new Parameter(param.getName(), resolved,
              parseAnnotationInfos(param.getAnnotations())));
        }
      }
    }

    return resolvedParams;
  }

  @Override
  public boolean isStatic() {
    // The parsed modifier mask is tested against the java.lang.reflect.Modifier STATIC bit, so
    // both must use the same bit layout.
    return (this.md.getModifiers() & Modifier.STATIC) != 0;
  }

  @Override
  public TypeInfo getReturnType() {
    return returnType;
  }

  @Override public String toString() {
    StringBuilder builder = new StringBuilder();
    // Produces the declaration text followed by each annotation's string, with no separator
    // between annotations.
    builder.append(md.getDeclarationAsString());
    for (JavaParserAnnotationInfo info : getAnnotationInfos().values()) {
      builder.append(info.toString());
    }
    return builder.toString();
  }
}
