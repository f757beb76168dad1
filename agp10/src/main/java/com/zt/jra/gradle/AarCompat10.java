/*
 * Collects the absolute folder paths of the variant's libraries that belong to a project of this
 * build. The HashSet folds duplicates, and a variant with no such library gives an empty set.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.internal.variant.BaseVariantData;
import com.android.builder.dependency.LibraryDependency;

import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Project;

/**
 * Library dependencies of the variant, direct and transitive; a library built by another project of
 * this build names that project.
 */
public class AarCompat10 implements AarCompat {

  @Override
  public Set<String> getReloadableAars(BaseVariantData<?> variantData, Project project) {
    Set<String> ret = new HashSet<>();
    for (LibraryDependency library : variantData.getVariantConfiguration().getAllLibraries()) {
      // A library with no project comes from outside the build and is left out of the result.
      if (library.getProject() != null) {
        ret.add(library.getFolder().getAbsolutePath());
      }
    }
    return ret;
  }
}
