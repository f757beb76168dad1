/*
 * Goes through the direct getUseJack and setUseJack accessors on BuildType and ProductFlavor;
 * Compat picks it when BuildType has no public getJackOptions returning JackOptions.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;

public class JackCompat10 implements JackCompat {

  @Override
  public Boolean isJackEnabled(BuildType buildType) {
    return buildType.getUseJack();
  }

  @Override
  public Boolean isJackEnabled(ProductFlavor productFlavor) {
    return productFlavor.getUseJack();
  }

  @Override
  public void setJackEnabled(BuildType buildType, boolean enabled) {
    buildType.setUseJack(enabled);
  }

  @Override
  public void setJackEnabled(ProductFlavor productFlavor, boolean enabled) {
    productFlavor.setUseJack(enabled);
  }

}
