/*
 * Strategy held in Compat.DATABINDING: whether data binding is on, the variant's layout processing
 * task, and that task's output folder.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.Task;

public interface DataBindingCompat {
  boolean isDataBindingEnabled(AppExtension android);

  Task getDataBindingTask(Project project, ApplicationVariant appVariant);

  File getDatabindingOutputFile(Project project, ApplicationVariant appVariant);
}
