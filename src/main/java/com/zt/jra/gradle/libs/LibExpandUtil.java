/*
 * Gathers the sets of libraries that count as reloadable: jar outputs of other projects that a
 * compile task depends on, and AARs as reported by AarCompat for a variant.
 */
package com.zt.jra.gradle.libs;

import com.android.build.gradle.api.BaseVariant;
import com.zt.jra.gradle.AarCompat;
import com.zt.jra.gradle.Tasks;
import com.zt.jra.gradle.Variants;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.api.tasks.compile.JavaCompile;

public class LibExpandUtil {
  public static Set<String> obtainReloadableJars(JavaCompile javac, Project project) {
    Set<String> ret = new HashSet<>();

    for (Task task : Tasks.allDeps(javac)) {
      // Project paths are compared, so only jars built by other modules are collected.
      if (task.getProject().getPath().equals(project.getPath())) {
        // Skip tasks of the current project
        continue;
      }

      if (!(task instanceof Jar)) {
        continue;
      }

      // Every output file of a matching Jar task is added as an absolute path string.
      for (File jarFile : task.getOutputs().getFiles().getFiles()) {
        ret.add(jarFile.getAbsolutePath());
      }
    }

    return ret;
  }

  public static Set<String> obtainReloadableAars(BaseVariant variant, Project project, AarCompat aarCompat) {
    // Delegates to AarCompat, passing the variant's data from Variants.
    return aarCompat.getReloadableAars(Variants.data(variant), project);
  }
}
