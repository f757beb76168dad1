/*
 * Turns off only setProcess9Patch; Compat falls back to it when MergeResources has neither
 * setCrunchPng nor setProcessResources.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.tasks.MergeResources;

public class ResourcesCompat10 implements ResourcesCompat {

  @Override
  public void disableCrunchAndProcess(MergeResources mergeResources) {
    mergeResources.setProcess9Patch(false);
  }

}
