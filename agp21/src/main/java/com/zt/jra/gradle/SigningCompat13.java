/*
 * Clears the signing config on the package task of every output of an application variant, leaving
 * each such task with a null config.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.CoreSigningConfig;
import com.android.build.gradle.internal.variant.ApkVariantOutputData;

/**
 * Variant outputs hold a packageApplicationTask whose setSigningConfig takes a CoreSigningConfig.
 */
public class SigningCompat13 implements SigningCompat {

  @Override
  public void disableSigning(ApplicationVariant variant) {
    for (Object output : Variants.data(variant).getOutputs()) {
      // Every output is assumed to be ApkVariantOutputData; an output of any other type throws
      // ClassCastException.
      ApkVariantOutputData apkOutput = (ApkVariantOutputData) output;
      if (apkOutput.packageApplicationTask != null) {
        // The cast fixes which setSigningConfig parameter type, here CoreSigningConfig, the null
        // argument is compiled against.
        apkOutput.packageApplicationTask.setSigningConfig((CoreSigningConfig) null);
      }
    }
  }
}
