/*
 * Holds the archive path and type of a ClasspathEntry and gives it value semantics. Both values
 * are required and checked for null on construction. equals, hashCode and toString are defined
 * from these two properties alone.
 */
package com.talnolio.jrebel.android.util.layout;

import java.nio.file.Path;

abstract class $AutoValue_ClasspathEntry extends ClasspathEntry {

  private final Path archivePath;
  private final ClasspathEntry.Type type;

  $AutoValue_ClasspathEntry(
      Path archivePath,
      ClasspathEntry.Type type) {
    // Failing here means no entry with a null path or type can exist, which lets equals and
    // hashCode call methods on the fields without guards.
    if (archivePath == null) {
      throw new NullPointerException("Null archivePath");
    }
    this.archivePath = archivePath;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
  }

  @Override
  public Path getArchivePath() {
    return archivePath;
  }

  @Override
  public ClasspathEntry.Type getType() {
    return type;
  }

  @Override
  public String toString() {
    return "ClasspathEntry{"
        + "archivePath=" + archivePath + ", "
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through instanceof and getters, so any ClasspathEntry with an equal path and type
    // is equal, whatever its concrete class.
    if (o instanceof ClasspathEntry) {
      ClasspathEntry that = (ClasspathEntry) o;
      return (this.archivePath.equals(that.getArchivePath()))
           && (this.type.equals(that.getType()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes both hashes with the prime 1000003, letting int overflow wrap; if the path hashed to
    // 2, the first step would give 1000003 ^ 2 = 1000001.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= archivePath.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

}
