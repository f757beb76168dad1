/*
 * Reads the enabled flag from the extension's data binding options and finds the layout processing
 * task by its variant-specific name in the project's task container; getDatabindingOutputFile
 * builds on that lookup.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.tasks.databinding.DataBindingProcessLayoutsTask;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.Task;

public class DataBindingCompat15 implements DataBindingCompat {

  @Override
  public boolean isDataBindingEnabled(AppExtension android) {
    return android.getDataBinding().isEnabled();
  }

  @Override
  public Task getDataBindingTask(Project project, ApplicationVariant appVariant) {
    // findByName returns null when no task of that name is registered.
    return project.getTasks().findByName(Variants.taskName("dataBindingProcessLayouts", appVariant, ""));
  }

  @Override
  public File getDatabindingOutputFile(Project project, ApplicationVariant appVariant) {
    Task dataBindingTask = getDataBindingTask(project, appVariant);
    // The cast needs the found task to be a DataBindingProcessLayoutsTask; a null or other type
    // makes this call throw.
    return ((DataBindingProcessLayoutsTask) dataBindingTask).getLayoutOutputFolder();
  }

}
