/*
 * Walks a parsed compilation unit and gathers one ClassInfoWrapper per named type, filled with
 * views of the fields, methods and constructors declared directly in it. The CompilationUnit visit
 * records the unit's main type name, each type visit registers a wrapper, and each member visit
 * attaches to the wrapper of its parent node. It relies on a type being visited before the types
 * and members declared in it; getAllClassInfos then returns the wrappers with the main type last.
 */
package com.zt.jrebel.android.java.incremental.info.javaparser;

import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.ast.AstUtils;
import com.zt.jrebel.android.java.incremental.plugins.PluginAdapter;
import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zt.shaded.com.github.javaparser.ast.Node;
import com.zt.shaded.com.github.javaparser.ast.body.AnnotationDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.ConstructorDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.EnumDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.TypeDeclaration;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the class, field, method and constructor views of every named type in a source: the
 * top-level types and the types nested in them. Local and anonymous classes, and the members
 * declared in them, are left out.
 */
public class JavaSourceInfoCollector extends PluginAdapter {

  private final TypeResolver resolver;
  /**
   * In the order the types are met; identity keys, since a node's equals compares content.
   */
  private final Map<TypeDeclaration, ClassInfoWrapper> classInfos = new IdentityHashMap<>();
  /**
   * Holds the wrappers in the order addType met them, since the identity map keeps no order.
   */
  private final List<ClassInfoWrapper> order = new ArrayList<>();
  /**
   * Set by the CompilationUnit visit; null for a unit without types.
   */
  private String topLevelClassName;

  public JavaSourceInfoCollector(TypeResolver resolver) {
    this.resolver = resolver;
  }

  /**
   * The main top-level type (see AstUtils.getTopLevelClassName) comes last, because the cache maps
   * a source to the last class name added for it.
   */
  public List<ClassInfoWrapper> getAllClassInfos() {
    List<ClassInfoWrapper> result = new ArrayList<>(order.size());
    ClassInfoWrapper topLevel = null;
    for (ClassInfoWrapper wrapper : order) {
      // Only the first wrapper whose name equals the recorded name is moved; a null recorded name
      // matches nothing, which leaves the order as met.
      if (topLevel == null && wrapper.classInfo.getClassName().equals(topLevelClassName)) {
        topLevel = wrapper;
      } else {
        result.add(wrapper);
      }
    }
    // Example: wrappers met as A, Inner, B, with A matching, come out as Inner, B, A.
    if (topLevel != null) {
      result.add(topLevel);
    }
    return result;
  }

  @Override
  public void visit(CompilationUnit n, Object arg) {
    topLevelClassName = AstUtils.getTopLevelClassName(n);
  }

  @Override
  public void visit(ClassOrInterfaceDeclaration n, Object arg) {
    addType(n);
  }

  @Override
  public void visit(EnumDeclaration n, Object arg) {
    addType(n);
  }

  @Override
  public void visit(AnnotationDeclaration n, Object arg) {
    addType(n);
  }

  @Override
  public void visit(FieldDeclaration n, Object arg) {
    // Looking up the direct parent skips members of local or anonymous classes, whose parent is
    // never a collected type.
    ClassInfoWrapper wrapper = classInfos.get(n.getParentNode());
    if (wrapper != null) {
      wrapper.fieldInfos.add(new JavaParserFieldInfo(resolver, n));
    }
  }

  @Override
  public void visit(MethodDeclaration n, Object arg) {
    ClassInfoWrapper wrapper = classInfos.get(n.getParentNode());
    if (wrapper != null) {
      wrapper.methodInfos.add(new JavaParserMethodInfo(resolver, n));
    }
  }

  @Override
  public void visit(ConstructorDeclaration n, Object arg) {
    ClassInfoWrapper wrapper = classInfos.get(n.getParentNode());
    if (wrapper != null) {
      wrapper.constructorInfos.add(new JavaParserConstructorInfo(resolver, n));
    }
  }

  /**
   * Only types declared directly in the unit or in a collected type are taken.
   */
  private void addType(TypeDeclaration n) {
    Node parent = n.getParentNode();
    // A local class's parent is a statement, and a type inside it never finds its parent here, so
    // that whole subtree is left out.
    if (parent instanceof CompilationUnit || classInfos.containsKey(parent)) {
      // The wrapper is registered before the type's body is walked, which its members and nested
      // types need in order to find it.
      ClassInfoWrapper wrapper = new ClassInfoWrapper(new JavaParserClassInfo(n.getName(), n, resolver));
      classInfos.put(n, wrapper);
      order.add(wrapper);
    }
  }

  /**
   * The views of one type, each list in declaration order.
   */
  public static class ClassInfoWrapper {
    public final JavaParserClassInfo classInfo;
    public final List<JavaParserFieldInfo> fieldInfos = new ArrayList<>();
    public final List<JavaParserMethodInfo> methodInfos = new ArrayList<>();
    public final List<JavaParserConstructorInfo> constructorInfos = new ArrayList<>();

    ClassInfoWrapper(JavaParserClassInfo classInfo) {
      this.classInfo = classInfo;
    }
  }
}
