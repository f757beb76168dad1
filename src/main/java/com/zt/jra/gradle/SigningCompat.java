package com.zt.jra.gradle;

import com.android.build.gradle.api.ApplicationVariant;

/**
 * Reaches the package tasks of a variant's outputs, which take their signing config in a different
 * way in each Android plugin version.
 */
public interface SigningCompat {
  /**
   * The variant's APKs are packaged unsigned. The variant's own signing config is left as it is and
   * goes into the layout, for the service that installs the APKs.
   */
  void disableSigning(ApplicationVariant variant);
}
