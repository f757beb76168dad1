/*
 * Implements DeleteSpec for outputs that live in the same package folder as a given class. The
 * constructor splits the class name into a simple name and a slash-separated package path. Users
 * of the spec read the path and file kinds, then ask shouldDelete about each file name; it defers
 * to the subclass's two-argument test and widens that test to the class files of nested and
 * anonymous classes.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import java.util.EnumSet;
import java.util.Set;

/**
 * Deletes files next to a class, in the folder of its package, that subclasses pick by the class's
 * simple name. By default it looks at the generated sources and at the classes: a class file goes
 * with the source it was compiled from, so X.class, X$Inner.class and X$1.class are deleted when
 * the spec deletes X.java.
 */
public abstract class SiblingDeleteSpec implements DeleteSpec {

  private final String simpleName;
  private final String relativePackagePath;
  private final Set<Kind> fileKinds;

  public SiblingDeleteSpec(String className) {
    this(className, EnumSet.of(Kind.SOURCES, Kind.CLASSES));
  }

  public SiblingDeleteSpec(String className, Set<Kind> fileKinds) {
    // Example: "a.b.Foo" gives lastDot 3, simple name "Foo" and path "a/b"; "Foo" gives lastDot
    // -1, simple name "Foo" (substring from 0) and path "" for the default package.
    int lastDot = className.lastIndexOf('.');
    this.simpleName = className.substring(lastDot + 1);
    this.relativePackagePath = lastDot == -1 ? "" : className.substring(0, lastDot).replace('.', '/');
    this.fileKinds = fileKinds;
  }

  /**
   * Deletes what the processor generated under the class's name plus the suffix: "a.Foo" and
   * "Builder" give a/FooBuilder.java (compared case-insensitively) and its class files.
   */
  public static SiblingDeleteSpec generatedWithSuffix(String className, final String suffix) {
    return new SiblingDeleteSpec(className) {
      @Override
      public boolean shouldDelete(String simpleName, String fileName) {
        return fileName.equalsIgnoreCase(simpleName + suffix + ".java");
      }
    };
  }

  /**
   * Decides for one file name in the package folder, given the simple name of the class.
   */
  public abstract boolean shouldDelete(String simpleName, String fileName);

  @Override
  public Set<Kind> getFileKinds() {
    return fileKinds;
  }

  @Override
  public String getRelativePackagePath() {
    return relativePackagePath;
  }

  @Override
  public boolean shouldDelete(String fileName) {
    if (shouldDelete(simpleName, fileName)) {
      return true;
    }
    if (fileName.endsWith(".class")) {
      // X$Inner$1.class comes from X$Inner.java or X.java: each part before a '$' is tried as the
      // name of the source.
      String name = fileName.substring(0, fileName.length() - ".class".length());
      // Trace for "X$Inner$1": end 9 tries X$Inner$1.java, then lastIndexOf('$', 8) is 7 and tries
      // X$Inner.java, then 1 tries X.java, then -1 ends the loop.
      for (int end = name.length(); end > 0; end = name.lastIndexOf('$', end - 1)) {
        if (shouldDelete(simpleName, name.substring(0, end) + ".java")) {
          return true;
        }
      }
    }
    return false;
  }
}
