/*
 * Static helpers that read version strings from jar manifests and packages, list the build files
 * of all projects, and read Gradle project properties.
 */
package com.zt.jra.gradle.layout;

import com.android.build.gradle.BasePlugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.gradle.api.Project;

public class Util {

  /**
   * Null when BasePlugin was not loaded from a jar or the manifest cannot be read.
   */
  static String getAndroidPluginVersion() {
    return getManifestProp(BasePlugin.class, "Plugin-Version");
  }

  public static String getRebelPluginVersion() {
    // Package versions come from the jar manifest; when either is missing, its text is "null",
    // e.g. "null null" with no manifest.
    return Util.class.getPackage().getSpecificationVersion() + ' ' + Util.class.getPackage().getImplementationVersion();
  }

  static List<Path> getGradleFiles(Project project) {
    List<Path> ret = new ArrayList<>();

    for (Project p : project.getRootProject().getAllprojects()) {
      File buildFile = p.getBuildFile();
      // A project without a build file adds nothing.
      if (buildFile == null) {
        continue;
      }

      ret.add(buildFile.toPath());
    }

    return ret;
  }

  public static boolean getBooleanProp(Project project, String key) {
    // False when the property is absent; otherwise only the text "true", in any case, gives true,
    // so "yes" or "1" give false.
    return project.hasProperty(key) && Boolean.valueOf(project.property(key).toString());
  }

  private static String getManifestProp(Class clazz, String property) {
    try {
      String className = clazz.getSimpleName() + ".class";
      String classPath = clazz.getResource(className).toString();
      if (!classPath.startsWith("jar")) {
        // Class not from JAR
        return null;
      }
      // Keeps everything up to the last '!', so "jar:file:/p/a.jar!/x/BasePlugin.class" becomes
      // "jar:file:/p/a.jar!/META-INF/MANIFEST.MF".
      String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
      URLConnection jarConnection = new URL(manifestPath).openConnection();
      // Disables caching so this read does not reuse a cached JarFile.
      jarConnection.setUseCaches(false);
      try (InputStream jarInputStream = jarConnection.getInputStream()) {
        Attributes attr = new Manifest(jarInputStream).getMainAttributes();
        return attr.getValue(property);
      }
    } catch (Throwable ignored) {
      return null;
    }
  }

  public static String getProp(Project project, String key) {
    return project.hasProperty(key) ? project.property(key).toString() : null;
  }
}
