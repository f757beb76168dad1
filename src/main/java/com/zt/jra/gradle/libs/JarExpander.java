/*
 * Marks classpath entries whose archive is built by another project's Jar task as RELOADABLE and
 * passes the rest through in order.
 */
package com.zt.jra.gradle.libs;

import com.android.build.gradle.api.ApplicationVariant;
import com.talnolio.jrebel.android.util.layout.ClasspathEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.gradle.api.Project;

public class JarExpander {

  public static List<ClasspathEntry> expand(List<ClasspathEntry> entries, Project project, ApplicationVariant variant) {

    List<ClasspathEntry> result = new ArrayList<>(entries.size());

    Set<String> reloadableJars = LibExpandUtil.obtainReloadableJars(variant.getJavaCompile(), project);
    for (ClasspathEntry entry : entries) {

      // Compared as an absolute path string, matching the form in which LibExpandUtil stores jar
      // outputs.
      if (reloadableJars.contains(entry.getArchivePath().toAbsolutePath().toString())) {
        result.add(entry.withType(ClasspathEntry.Type.RELOADABLE));
      } else {
        result.add(entry);
      }
    }

    return result;
  }
}
