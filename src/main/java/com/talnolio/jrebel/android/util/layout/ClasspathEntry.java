/*
 * Immutable pair of a path and a reloadability type. create builds one, withType derives another
 * with a different type, and typeAdapter gives the JSON form with the keys archivePath and type.
 */
package com.talnolio.jrebel.android.util.layout;

import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;

import java.nio.file.Path;

/**
 * One archive or class folder of the application's compile classpath, and whether the service may
 * reload the classes it holds.
 */
public abstract class ClasspathEntry {

  public enum Type {
    /** Classes of the application and of its own library projects. */
    RELOADABLE,
    /** Third-party libraries. */
    NONRELOADABLE
  }

  public abstract Path getArchivePath();

  public abstract Type getType();

  /**
   * Compares the enum by identity, so NONRELOADABLE gives false.
   */
  public boolean isReloadable() {
    return getType() == Type.RELOADABLE;
  }

  /**
   * Gives an entry for the same path with the given type; this one stays unchanged.
   */
  public ClasspathEntry withType(Type type) {
    return create(getArchivePath(), type);
  }

  /**
   * A null path or type makes the constructor throw NullPointerException.
   */
  public static ClasspathEntry create(Path archivePath, Type type) {
    return new AutoValue_ClasspathEntry(archivePath, type);
  }

  /**
   * Returns a new adapter per call; its Path field is handled by whatever Path adapter the given
   * Gson has.
   */
  public static TypeAdapter<ClasspathEntry> typeAdapter(Gson gson) {
    return new AutoValue_ClasspathEntry.GsonTypeAdapter(gson);
  }

}
