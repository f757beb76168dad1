/*
 * Gives plugins one base type for reacting to a walk over a parsed Java source: PrimaryVisitor
 * drives the node callbacks, and a plugin overrides just the node kinds it needs. Declarations and
 * name references reach the same object, so a plugin can keep per-file state between preProcess
 * and postProcess.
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

/**
 * Source visitor of a plugin. PrimaryVisitor walks the parsed source and calls the node callbacks,
 * each node before the nodes inside it; preProcess and postProcess frame the walk of one file.
 * Every callback does nothing unless overridden.
 */
public abstract class PluginAdapter {

  public void preProcess(File source) {
  }

  public void postProcess(File source) {
  }

  /**
   * Receives the root of the tree, so it runs before every other node callback of the same walk.
   */
  public void visit(CompilationUnit n, Object arg) {
  }

  public void visit(ClassOrInterfaceDeclaration n, Object arg) {
  }

  public void visit(EnumDeclaration n, Object arg) {
  }

  public void visit(AnnotationDeclaration n, Object arg) {
  }

  public void visit(FieldDeclaration n, Object arg) {
  }

  public void visit(MethodDeclaration n, Object arg) {
  }

  public void visit(ConstructorDeclaration n, Object arg) {
  }

  /**
   * The arg seen here is the value the walk was started with, handed down unchanged through
   * PrimaryVisitor.
   */
  public void visit(NameExpr n, Object arg) {
  }

  public void visit(FieldAccessExpr n, Object arg) {
  }
}
