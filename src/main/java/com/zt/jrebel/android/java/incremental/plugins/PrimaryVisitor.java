/*
 * Bridges the javaparser tree walk to the plugin callbacks: each overridden node type is handed to
 * the adapter and then to VoidVisitorAdapter's own visit, which descends into the children with
 * the same arg. Node kinds without an override here are still walked by the superclass, but the
 * adapter never sees them. Wrapping a PluginMultiVisitor lets one walk serve many plugins.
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
import com.zt.shaded.com.github.javaparser.ast.visitor.VoidVisitorAdapter;

/**
 * Walks the whole tree of a parsed source and hands each node the adapter has a callback for to
 * the adapter, before walking into the node. Nodes inside method bodies (local and anonymous
 * classes and their members) are reached too.
 */
public class PrimaryVisitor extends VoidVisitorAdapter<Object> {

  /**
   * Gets every callback; to feed several plugins, pass the result of PluginMultiVisitor.of.
   */
  private final PluginAdapter adapter;

  public PrimaryVisitor(PluginAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void visit(CompilationUnit n, Object arg) {
    // Calling the adapter before super gives pre-order callbacks, so a class is reported before
    // its fields and methods; swapping the two lines would report the children first.
    adapter.visit(n, arg);
    super.visit(n, arg);
  }

  @Override
  public void visit(ClassOrInterfaceDeclaration n, Object arg) {
    adapter.visit(n, arg);
    super.visit(n, arg);
  }

  @Override
  public void visit(EnumDeclaration n, Object arg) {
    adapter.visit(n, arg);
    super.visit(n, arg);
  }

  @Override
  public void visit(AnnotationDeclaration n, Object arg) {
    adapter.visit(n, arg);
    super.visit(n, arg);
  }

  @Override
  public void visit(FieldDeclaration n, Object arg) {
    adapter.visit(n, arg);
    super.visit(n, arg);
  }

  @Override
  public void visit(MethodDeclaration n, Object arg) {
    adapter.visit(n, arg);
    super.visit(n, arg);
  }

  @Override
  public void visit(ConstructorDeclaration n, Object arg) {
    adapter.visit(n, arg);
    super.visit(n, arg);
  }

  @Override
  public void visit(NameExpr n, Object arg) {
    adapter.visit(n, arg);
    super.visit(n, arg);
  }

  @Override
  public void visit(FieldAccessExpr n, Object arg) {
    adapter.visit(n, arg);
    super.visit(n, arg);
  }
}
