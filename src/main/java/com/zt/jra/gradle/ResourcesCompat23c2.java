/*
 * Turns off setCrunchPng and setProcessResources; Compat picks it when MergeResources has a public
 * void setProcessResources(boolean).
 */
package com.zt.jra.gradle;

import com.android.build.gradle.tasks.MergeResources;

public class ResourcesCompat23c2 implements ResourcesCompat {

  @Override
  public void disableCrunchAndProcess(MergeResources mergeResources) {
    mergeResources.setCrunchPng(false);
    mergeResources.setProcessResources(false);
  }

}
