/*
 * Describes one deletion of generated files for a package: which output trees to look in, which
 * folder, and a per-name test for the files directly inside it.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import java.util.Set;

/**
 * Names generated files to remove from one package folder: under the annotation processors'
 * source output (SOURCES), under the classes output (CLASSES), or both. WipeUtil applies it.
 */
public interface DeleteSpec {

  enum Kind {
    SOURCES, CLASSES
  }

  Set<Kind> getFileKinds();

  /**
   * The package folder relative to the output root, e.g. "com/example" for package com.example.
   */
  String getRelativePackagePath();

  /**
   * Whether the file of this name, directly inside the package folder, is to go.
   */
  boolean shouldDelete(String fileName);
}
