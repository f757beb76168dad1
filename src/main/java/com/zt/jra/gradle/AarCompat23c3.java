/*
 * Collects the extracted folders of the variant's compile-time Android libraries that have a
 * project path, and skips every other library.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.internal.variant.BaseVariantData;
import com.android.builder.dependency.level2.AndroidDependency;

import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Project;

/**
 * Chosen when getFlatCompileAndroidLibraries returns an ImmutableList; a library built by another
 * project of this build has a project path.
 */
public class AarCompat23c3 implements AarCompat {

  @Override
  public Set<String> getReloadableAars(BaseVariantData<?> variantData, Project project) {
    // A set, so a folder reached through two dependency paths is listed once.
    Set<String> ret = new HashSet<>();
    for (AndroidDependency library : variantData.getVariantConfiguration().getFlatCompileAndroidLibraries()) {
      if (library.getProjectPath() != null) {
        // Absolute paths, so callers can compare the results as plain strings.
        ret.add(library.getExtractedFolder().getAbsolutePath());
      }
    }
    return ret;
  }
}
