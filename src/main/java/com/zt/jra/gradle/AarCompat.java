package com.zt.jra.gradle;

import com.android.build.gradle.internal.variant.BaseVariantData;

import java.util.Set;

import org.gradle.api.Project;

/**
 * Finds the AARs a variant uses that are built by projects of this build; Compat.AAR holds the
 * implementation for the Android plugin on the classpath.
 */
public interface AarCompat {
  /**
   * Absolute paths of the folders the in-tree AARs are exploded into.
   */
  Set<String> getReloadableAars(BaseVariantData<?> variantData, Project project);
}
