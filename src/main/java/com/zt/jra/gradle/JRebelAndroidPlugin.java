package com.zt.jra.gradle;

import com.android.build.gradle.AppPlugin;
import com.talnolio.jrebel.android.gradle.GradleArgs;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Acts only on the project whose path equals the modulePath property. project.property throws when
 * that property is undefined.
 */
class JRebelAndroidPlugin implements Plugin<Project> {

  private static final String ANDROID_APP_PLUGIN = "com.android.application";

  static {
    // initialize Gradle logging
    GradleLogging.getInstance();
  }

  @Override
  public void apply(Project project) {
    // only act on the module whose path is given by the module path property
    if (!project.getPath().equals(project.property(GradleArgs.MODULE_PATH))) {
      return;
    }

    // initialize listener for timing measurements
    JRebelTimingsListener timingsListener = new JRebelTimingsListener(project);
    project.getGradle().addListener(timingsListener);

    // add JRebel tasks for new Android projects
    project.getPlugins().withId(ANDROID_APP_PLUGIN, plugin -> {
      if (plugin instanceof AppPlugin) {
        AppPlugin androidPlugin = (AppPlugin) plugin;
        new TaskManager(project, androidPlugin, timingsListener).createJRebelTasks();
      } else {
        // Any other plugin type under this id is rejected, because TaskManager requires an
        // AppPlugin.
        throw new RuntimeException("Android plugin has unexpected type: " + plugin.getClass().getName());
      }
    });

    // afterEvaluate marks the end of configuration, which is recorded as the Configuration timing.
    project.afterEvaluate(evaluatedProject -> {
      timingsListener.onConfigDone();
    });
  }

}
