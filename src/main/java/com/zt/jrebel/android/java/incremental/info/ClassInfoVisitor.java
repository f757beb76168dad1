/*
 * Receives the views of one class in a fixed sequence, with postProcess as the point to act on
 * everything gathered.
 */
package com.zt.jrebel.android.java.incremental.info;

/**
 * Visits one class: the class itself, then its fields, methods and constructors, then
 * postProcess once.
 */
public interface ClassInfoVisitor {

  void visitClassInfo(ClassInfo ci);

  void visitFieldInfo(FieldInfo fi);

  void visitMethodInfo(MethodInfo mi);

  void visitConstructorInfo(ConstructorInfo ci);

  void postProcess();
}
