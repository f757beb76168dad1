/*
 * Turns off setProcess9Patch and setCrunchPng; Compat picks it when setCrunchPng(boolean) exists
 * but setProcessResources(boolean) does not.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.tasks.MergeResources;

public class ResourcesCompat11 implements ResourcesCompat {

  @Override
  public void disableCrunchAndProcess(MergeResources mergeResources) {
    mergeResources.setProcess9Patch(false);
    mergeResources.setCrunchPng(false);
  }

}
