/*
 * Locates the build tools directory from the app plugin; Compat.BUILDTOOLS holds the chosen
 * implementation.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppPlugin;

import java.io.File;

public interface BuildToolsCompat {
  File getLocation(AppPlugin androidPlugin);
}
