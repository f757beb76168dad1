/*
 * Plugin entry point that registers callbacks, so Compilation sets up an incrementalize task for
 * every Android application variant and library variant. Once the Java plugin is applied, the same
 * happens for every JavaCompile task.
 */
package com.zt.jra.gradle.incremental;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.LibraryVariant;
import com.zt.jra.gradle.Compat;
import com.zt.jra.gradle.GradleLogging;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.compile.JavaCompile;

public class IncrementalJavacPlugin implements Plugin<Project> {

  /**
   * Starts empty. It is read at task execution time, passed into each JrJavacAction and recorded
   * as a compile-task input.
   */
  public static volatile String jrebelVersion = "";

  static {
    // Set up GradleLogging when the plugin class is loaded.
    GradleLogging.getInstance();
  }

  @Override
  public void apply(final Project project) {
    Compat.VARIANTS.allAppVariants(project, new Action<ApplicationVariant>() {
      @Override
      public void execute(ApplicationVariant applicationVariant) {
        // Application variants pass true for ignoring the R classes API, while library variants
        // below pass false.
        Compilation.androidIncrementalize(project, applicationVariant, true);
      }
    });
    Compat.VARIANTS.allLibVariants(project, new Action<LibraryVariant>() {
      @Override
      public void execute(LibraryVariant libraryVariant) {
        Compilation.androidIncrementalize(project, libraryVariant, false);
      }
    });
    project.getPlugins().withType(JavaPlugin.class).all(new Action<JavaPlugin>() {
      @Override
      public void execute(JavaPlugin javaPlugin) {
        // all() runs the action for compile tasks already registered and for any added later.
        project.getTasks().withType(JavaCompile.class).all(new Action<JavaCompile>() {
          @Override
          public void execute(JavaCompile javac) {
            Compilation.javaIncrementalize(project, javac);
          }
        });
      }
    });
  }
}
