/*
 * Runs at execution time, just before its compile task, and decides whether incremental
 * compilation may be used. A user opt-out, a Gradle lacking a required internal class, Kotlin with
 * kapt stub generation, or an Error Prone plugin each make it record a reason on the compile task
 * and leave the task unchanged. Otherwise it swaps the compile task's main action for a
 * JrJavacAction built from the fields Compilation set, disables the collected safeguard tasks, and
 * adds the version as a compile input. The setters must be called during configuration, since the
 * action reads those fields.
 */
package com.zt.jra.gradle.incremental;

import com.talnolio.jrebel.android.gradle.GradleArgs;
import com.zt.jra.gradle.Tasks;
import com.zt.jra.gradle.layout.Util;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.compile.JavaCompile;

public class IncrementalizeTask extends DefaultTask {

  static final Logger log = LoggerFactory.getLogger(IncrementalizeTask.class);

  /**
   * Safeguards are disabled only on the path where the action is swapped, so in every disabled
   * case they still run.
   */
  private final List<Task> safeguardTasks = new ArrayList<Task>();
  private JavaCompile javac;
  private Set<String> inTreeBundles;
  private Set<String> inTreeJars;
  private boolean ignoreRClassesApi;

  void addSafeguardTask(Task safeguardTask) {
    safeguardTasks.add(safeguardTask);
  }

  void setJavac(JavaCompile javac) {
    this.javac = javac;
  }

  void setInTreeBundles(Set<String> inTreeBundles) {
    this.inTreeBundles = inTreeBundles;
  }

  void setInTreeJars(Set<String> inTreeJars) {
    this.inTreeJars = inTreeJars;
  }

  void setIgnoreRClassesApi(boolean ignoreRClassesApi) {
    this.ignoreRClassesApi = ignoreRClassesApi;
  }

  @TaskAction
  public void incrementalize() {
    Project project = getProject();
    // The opt-out is a boolean project property; when it reads false, the compile task keeps its
    // normal action.
    if (!Util.getBooleanProp(project, GradleArgs.OPT_INCREMENTAL)) {
      disableWithReason("explicitly disabled by user");
      return;
    }
    if (isGradleTooOld()) {
      disableWithReason("old Gradle version detected (2.4 or later required)");
      return;
    }
    // Kotlin is detected by plugin id. The flag gates the kapt check and is also passed on to the
    // compiler.
    boolean kotlin =
        project.getPlugins().hasPlugin("kotlin") ||
            project.getPlugins().hasPlugin("kotlin-android");
    if (kotlin && isKapt1Enabled()) {
      log.debug("Kapt with genStubs is enabled, disabling inc javac");
      disableWithReason("Kapt 1 detected");
      return;
    }
    if (project.getPlugins().hasPlugin("net.ltgt.errorprone") ||
        project.getPlugins().hasPlugin("net.ltgt.errorprone-base")) {
      disableWithReason("Error Prone detected");
      return;
    }
    boolean traceLogging =
        Util.getBooleanProp(project, GradleArgs.TRACE_LOGGING);
    boolean syncSerialization =
        Util.getBooleanProp(project, GradleArgs.SYNC_SERIALIZATION);
    JrJavacAction ourAction =
        new JrJavacAction(IncrementalJavacPlugin.jrebelVersion,
            inTreeBundles,
            inTreeJars,
            javac,
            kotlin,
            traceLogging,
            syncSerialization,
            ignoreRClassesApi);
    List<Action<? super Task>> newActions =
        Tasks.swapMainAction(javac.getActions(), ourAction);
    for (Task safeguardTask : safeguardTasks) {
      safeguardTask.setEnabled(false);
    }
    javac.setActions(newActions);

    // Adding the version as an input means a version change makes the compile task's inputs
    // differ, so it cannot be treated as up to date.
    javac.getInputs().property(
        "com.zt.jra.version", IncrementalJavacPlugin.jrebelVersion);
  }

  /**
   * Probes for an internal Gradle class; when loading it fails, the Gradle is treated as too old.
   */
  private static boolean isGradleTooOld() {
    try {
      Class.forName("org.gradle.api.internal.tasks.compile.DefaultJavaCompileSpecFactory");
    } catch (ClassNotFoundException e) {
      return true;
    }
    return false;
  }

  /**
   * Reads the "kapt" extension and calls its getGenerateStubs reflectively. With no extension, or
   * on a reflection failure, it answers false.
   */
  private boolean isKapt1Enabled() {
    Object kapt = getProject().getExtensions().findByName("kapt");
    if (kapt == null) {
      return false;
    }
    try {
      return (Boolean)kapt.getClass().getMethod("getGenerateStubs").invoke(kapt);
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The reason is stored as an extension on the compile task, under the same key JrJavacAction
   * uses for its own non-incremental reason.
   */
  private void disableWithReason(String reason) {
    javac.getExtensions().add(Compilation.INCREMENTAL_DISABLED_REASON, reason);
  }
}
