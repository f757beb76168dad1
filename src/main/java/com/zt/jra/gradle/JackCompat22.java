/*
 * Goes through each object's JackOptions, chosen by Compat when BuildType exposes getJackOptions;
 * every method dereferences what getJackOptions returns, so that options object must be non-null.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;

public class JackCompat22 implements JackCompat {

  @Override
  public Boolean isJackEnabled(BuildType buildType) {
    return buildType.getJackOptions().isEnabled();
  }

  @Override
  public Boolean isJackEnabled(ProductFlavor productFlavor) {
    return productFlavor.getJackOptions().isEnabled();
  }

  @Override
  public void setJackEnabled(BuildType buildType, boolean enabled) {
    buildType.getJackOptions().setEnabled(enabled);
  }

  @Override
  public void setJackEnabled(ProductFlavor productFlavor, boolean enabled) {
    productFlavor.getJackOptions().setEnabled(enabled);
  }


}
