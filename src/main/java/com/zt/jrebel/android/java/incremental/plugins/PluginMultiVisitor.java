/*
 * Combines several plugin adapters into one, so PrimaryVisitor can drive them all with a single
 * tree walk. Each callback loops over the stored list and calls the same method on every member
 * with the same node and arg, so for any node all visitors run before the walk moves on. Being
 * itself a PluginAdapter, the combined object fits anywhere one adapter is expected.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zt.shaded.com.github.javaparser.ast.body.AnnotationDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.ConstructorDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.EnumDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zt.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zt.shaded.com.github.javaparser.ast.expr.FieldAccessExpr;
import com.zt.shaded.com.github.javaparser.ast.expr.NameExpr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes every callback on to each of the visitors, in list order, so one walk of a source feeds
 * them all.
 */
public class PluginMultiVisitor extends PluginAdapter {

  /**
   * Owned copy of the caller's list, never changed after construction, so the order and membership
   * fixed by of hold for the object's whole life.
   */
  private final List<PluginAdapter> visitors;

  private PluginMultiVisitor(List<PluginAdapter> visitors) {
    this.visitors = visitors;
  }

  /**
   * Copies the list, so later changes to the caller's list do not reach this visitor; a null list
   * fails here with a NullPointerException from the ArrayList constructor.
   */
  public static PluginAdapter of(List<PluginAdapter> visitors) {
    return new PluginMultiVisitor(new ArrayList<>(visitors));
  }

  @Override
  public void preProcess(File source) {
    // A visitor that throws stops the loop, so the visitors after it miss this call.
    for (PluginAdapter visitor : visitors) {
      visitor.preProcess(source);
    }
  }

  @Override
  public void postProcess(File source) {
    for (PluginAdapter visitor : visitors) {
      visitor.postProcess(source);
    }
  }

  @Override
  public void visit(CompilationUnit n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }

  @Override
  public void visit(ClassOrInterfaceDeclaration n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }

  @Override
  public void visit(EnumDeclaration n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }

  @Override
  public void visit(AnnotationDeclaration n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }

  @Override
  public void visit(FieldDeclaration n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }

  @Override
  public void visit(MethodDeclaration n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }

  @Override
  public void visit(ConstructorDeclaration n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }

  @Override
  public void visit(NameExpr n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }

  @Override
  public void visit(FieldAccessExpr n, Object arg) {
    for (PluginAdapter visitor : visitors) {
      visitor.visit(n, arg);
    }
  }
}
