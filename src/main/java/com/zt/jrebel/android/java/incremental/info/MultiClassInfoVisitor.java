/*
 * Lets one walk over a class feed several ClassInfoVisitors at once.
 */
package com.zt.jrebel.android.java.incremental.info;

/**
 * Passes every call on to each of the given visitors, in order.
 */
public class MultiClassInfoVisitor implements ClassInfoVisitor {

  private final ClassInfoVisitor[] visitors;

  /**
   * With no visitors, every call does nothing.
   */
  public MultiClassInfoVisitor(ClassInfoVisitor... visitors) {
    this.visitors = visitors;
  }

  @Override
  public void visitClassInfo(ClassInfo ci) {
    // Each call reaches all visitors before the next call starts, so every visitor sees the same
    // sequence; an exception from one visitor stops the call before the later visitors.
    for (ClassInfoVisitor visitor : visitors) {
      visitor.visitClassInfo(ci);
    }
  }

  @Override
  public void visitFieldInfo(FieldInfo fi) {
    for (ClassInfoVisitor visitor : visitors) {
      visitor.visitFieldInfo(fi);
    }
  }

  @Override
  public void visitMethodInfo(MethodInfo mi) {
    for (ClassInfoVisitor visitor : visitors) {
      visitor.visitMethodInfo(mi);
    }
  }

  @Override
  public void visitConstructorInfo(ConstructorInfo ci) {
    for (ClassInfoVisitor visitor : visitors) {
      visitor.visitConstructorInfo(ci);
    }
  }

  @Override
  public void postProcess() {
    for (ClassInfoVisitor visitor : visitors) {
      visitor.postProcess();
    }
  }
}
