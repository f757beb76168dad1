/*
 * Marks classpath entries that come from reloadable AAR libraries as RELOADABLE and passes all
 * others through, keeping the original order.
 */
package com.zt.jra.gradle.libs;

import com.android.build.gradle.api.ApplicationVariant;
import com.talnolio.jrebel.android.util.layout.ClasspathEntry;
import com.zt.jra.gradle.AarCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.gradle.api.Project;

public class AarExpander {

  private static boolean isReloadableJarFromAar(Set<String> reloadableAars, ClasspathEntry entry) {

    File file = entry.getArchivePath().toFile();
    // A jar inside an exploded AAR's "jars" folder is moved up one level, so
    // ".../exploded-aar/g/a/1.0/jars/classes.jar" is checked as ".../exploded-aar/g/a/1.0"; any
    // other entry is checked by its own parent directory.
    if (file.getAbsolutePath().contains("exploded-aar") && file.getParentFile().getName().equals("jars")) {
      file = file.getParentFile();
    }

    return reloadableAars.contains(file.getParentFile().toString());
  }

  public static List<ClasspathEntry> expand(List<ClasspathEntry> entries, Project project, ApplicationVariant variant, AarCompat aarCompat) {
    List<ClasspathEntry> ret = new ArrayList<>();
    // The reloadable set is fetched once per call and reused for every entry.
    Set<String> reloadableAars = LibExpandUtil.obtainReloadableAars(variant, project, aarCompat);
    for (ClasspathEntry entry : entries) {
      if (isReloadableJarFromAar(reloadableAars, entry)) {
        ret.add(entry.withType(ClasspathEntry.Type.RELOADABLE));
      } else {
        ret.add(entry);
      }
    }
    return ret;
  }
}
