/*
 * Resolves the build tools directory when AppPlugin offers no public getAndroidBuilder, by reading
 * BasePlugin's androidBuilder field through reflection and then following the same target info
 * chain as BuildToolsCompat10.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BasePlugin;
import com.android.builder.core.AndroidBuilder;

import java.io.File;
import java.lang.reflect.Field;

public class BuildToolsCompat11 implements BuildToolsCompat {

  @Override
  public File getLocation(AppPlugin androidPlugin) {
    try {
      Field f = BasePlugin.class.getDeclaredField("androidBuilder");
      // setAccessible lets get read the field even when it is not public.
      f.setAccessible(true);
      // Field.get needs androidPlugin to be a BasePlugin instance, otherwise it throws
      // IllegalArgumentException.
      AndroidBuilder builder = (AndroidBuilder) f.get(androidPlugin);
      return builder.getTargetInfo().getBuildTools().getLocation();
    } catch (NoSuchFieldException | IllegalAccessException e) {
      // Reflection failures are wrapped and rethrown unchecked, keeping the interface free of
      // checked exceptions.
      throw new RuntimeException(e);
    }
  }
}
