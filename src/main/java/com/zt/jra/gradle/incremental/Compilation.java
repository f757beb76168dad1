/*
 * Puts an incrementalize task in front of each Java compile task. The Android and plain-Java entry
 * points collect the reloadable library paths and pass them to incrementalize. For Android these
 * are AAR bundle directories and jars; for plain Java they are jars only. incrementalize creates
 * the task, hands it those paths, and rewires dependencies so it runs after everything the compile
 * task needs and before the compile task itself. The string constants are extension names under
 * which results and disable reasons are attached to the compile task.
 */
package com.zt.jra.gradle.incremental;

import com.android.build.gradle.api.BaseVariant;
import com.zt.jra.gradle.Compat;
import com.zt.jra.gradle.Tasks;
import com.zt.jra.gradle.libs.LibExpandUtil;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.compile.JavaCompile;

public class Compilation {

  public static final Logger log = LoggerFactory.getLogger(Compilation.class);

  public static final String INCREMENTAL_DISABLED_REASON =
      "INCREMENTAL_DISABLED_REASON";
  public static final String ANNOTATION_PROCESSORS = "PROCESSORS";
  public static final String DAGGER2_MEMBERS_CHANGED = "DAGGER2_MEMBERS";

  private static final String INCREMENTAL_SAFEGUARD_CLASS =
      "com.android.build.gradle.tasks.factory.IncrementalSafeguard";

  static void androidIncrementalize(
      Project project, BaseVariant variant, boolean ignoreRclassesApi) {

    JavaCompile javac = variant.getJavaCompile();
    Set<String> inTreeBundles = LibExpandUtil.obtainReloadableAars(
        variant, project, Compat.AAR);
    Set<String> inTreeJars = LibExpandUtil.obtainReloadableJars(javac, project);
    incrementalize(project, javac, inTreeBundles, inTreeJars, ignoreRclassesApi);
  }

  static void javaIncrementalize(Project project, JavaCompile javac) {
    // Plain Java projects have no AAR bundles, so reloadability is decided by the jar set alone.
    Set<String> inTreeBundles = Collections.emptySet();
    Set<String> inTreeJars = LibExpandUtil.obtainReloadableJars(javac, project);
    incrementalize(project, javac, inTreeBundles, inTreeJars, false);
  }

  private static void incrementalize(
      Project project,
      JavaCompile javac,
      Set<String> inTreeBundles,
      Set<String> inTreeJars,
      boolean ignoreRclassesApi) {

    // The name is derived from the compile task's name, e.g. "compileJava" gives
    // "jrIncrementalizeCompileJava", so each compile task gets its own incrementalize task.
    IncrementalizeTask incrementalizeTask =
        project.getTasks().create(
            "jrIncrementalize" + capitalize(javac.getName()),
            IncrementalizeTask.class);

    incrementalizeTask.setJavac(javac);
    incrementalizeTask.setInTreeBundles(inTreeBundles);
    incrementalizeTask.setInTreeJars(inTreeJars);
    incrementalizeTask.setIgnoreRClassesApi(ignoreRclassesApi);

    for (Task dep : Tasks.allDeps(javac)) {
      // Matching is by class name prefix, so generated subclasses of the safeguard also match. A
      // safeguard runs after incrementalize, and incrementalize takes over the safeguard's own
      // dependencies. Only this project's safeguard counts: the dependencies reach into other projects,
      // whose safeguards, like every other dependency, simply run before incrementalize.
      if (dep.getClass().getName().startsWith(INCREMENTAL_SAFEGUARD_CLASS) && dep.getProject() == project) {
        incrementalizeTask.addSafeguardTask(dep);
        for (Task safeguardDep : Tasks.allDeps(dep)) {
          incrementalizeTask.dependsOn(safeguardDep);
        }
        dep.dependsOn(incrementalizeTask);
      } else {
        incrementalizeTask.dependsOn(dep);
      }
    }

    // The compile task waits for the new task, so any action swap it makes is in place before
    // compilation runs.
    javac.dependsOn(incrementalizeTask);
  }

  /**
   * Upper-cases only the first character, e.g. "compileDebugJava" becomes "CompileDebugJava"; an
   * empty string is returned as is instead of failing on charAt(0).
   */
  private static String capitalize(String s) {
    if (s.isEmpty()) return "";
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
