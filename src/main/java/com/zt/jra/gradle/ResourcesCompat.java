/*
 * Turns off resource processing steps of a MergeResources task; Compat.RESOURCES holds the chosen
 * implementation.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.tasks.MergeResources;

public interface ResourcesCompat {
  public void disableCrunchAndProcess(MergeResources mergeResources);

}
