/*
 * Reads and sets the Jack enabled flag on build types and product flavors; Compat.JACK holds the
 * chosen implementation.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;

public interface JackCompat {
  Boolean isJackEnabled(BuildType buildType);
  Boolean isJackEnabled(ProductFlavor productFlavor);
  void setJackEnabled(BuildType buildType, boolean enabled);
  void setJackEnabled(ProductFlavor productFlavor, boolean enabled);
}
