/*
 * Stands in when the plugin has no DataBindingOptions class: it reports data binding as disabled
 * and throws IllegalStateException from both accessors, so callers must check isDataBindingEnabled
 * before asking for the task or output file.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.Task;

public class DataBindingCompat10 implements DataBindingCompat {

  @Override
  public boolean isDataBindingEnabled(AppExtension android) {
    return false;
  }

  @Override
  public Task getDataBindingTask(Project project, ApplicationVariant appVariant) {
    throw new IllegalStateException("Cannot get databinding task when plugin does not support databinding");
  }

  @Override
  public File getDatabindingOutputFile(Project project, ApplicationVariant appVariant) {
    throw new IllegalStateException("Cannot get databinding output file when plugin does not support databinding");
  }

}
