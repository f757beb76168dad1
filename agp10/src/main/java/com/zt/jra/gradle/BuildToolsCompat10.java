/*
 * Resolves the build tools directory by calling AppPlugin's public getAndroidBuilder directly;
 * Compat uses it when that getter exists.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppPlugin;

import java.io.File;

public class BuildToolsCompat10 implements BuildToolsCompat {

  @Override
  public File getLocation(AppPlugin androidPlugin) {
    return androidPlugin.getAndroidBuilder().getTargetInfo().getBuildTools().getLocation();
  }
}
