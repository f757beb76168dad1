/*
 * Clears the signing config on the package task of every output of the variant.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.variant.BaseVariantOutputData;

/**
 * Chosen when variant outputs hold a packageAndroidArtifactTask.
 */
public class SigningCompat22 implements SigningCompat {

  @Override
  public void disableSigning(ApplicationVariant variant) {
    for (BaseVariantOutputData output : Variants.data(variant).getOutputs()) {
      // Outputs without a package task are skipped, not failed.
      if (output.packageAndroidArtifactTask != null) {
        output.packageAndroidArtifactTask.setSigningConfig(null);
      }
    }
  }
}
