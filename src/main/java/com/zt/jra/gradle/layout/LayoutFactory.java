/*
 * Builds the layout description for one application variant from the Gradle project, the Android
 * plugin and extension, and the variant itself. getLayout fills a ProjectLayout builder in one
 * pass: paths and versions, one artifact per variant output for both APKs and resource packages,
 * the classpath with its reloadable entries, and summaries gathered across every JavaCompile task
 * in the build. Those summaries read values stored as extensions on each compile task under
 * Compilation keys and skip tasks that did no work, so they reflect a build only after its compile
 * tasks have run. Signing fields are filled only when the variant reports signing as ready.
 */
package com.zt.jra.gradle.layout;

import com.android.build.FilterData;
import com.android.build.OutputFile;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.builder.model.ApiVersion;
import com.talnolio.jrebel.android.util.layout.ClasspathEntry;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;
import com.talnolio.jrebel.android.util.layout.SplitArtifact;
import com.talnolio.jrebel.android.util.layout.SplitFilter;
import com.zt.jra.gradle.Compat;
import com.zt.jra.gradle.JRebelTimingsListener;
import com.zt.jra.gradle.incremental.Compilation;
import com.zt.jra.gradle.libs.AarExpander;
import com.zt.jra.gradle.libs.JarExpander;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.tasks.compile.JavaCompile;

/**
 * Uses task configuration data to provide input for the layout creator.
 */
public class LayoutFactory {

  /**
   * Used by wasIncremental to record, at debug level, why each compile task counts as incremental
   * or not.
   */
  static final Logger log = LoggerFactory.getLogger(LayoutFactory.class);

  /**
   * preheated and jackEnabled are copied into the layout unchanged; timings are read from the
   * listener at call time, so only steps finished before this call are included.
   */
  public static ProjectLayout getLayout(Project project, AppPlugin plugin, AppExtension android, ApplicationVariant variant, JRebelTimingsListener jRebelTimingsListener, boolean preheated, boolean jackEnabled) {
    ProjectLayout.Builder jsonLayout = ProjectLayout.builder();
    jsonLayout.setProjectRoot(project.getRootProject().getProjectDir().toPath());
    jsonLayout.setBuildSystemVersion(project.getGradle().getGradleVersion());
    jsonLayout.setAndroidPluginVersion(Util.getAndroidPluginVersion());
    jsonLayout.setRebelPluginVersion(Util.getRebelPluginVersion());

    jsonLayout.setSdkDir(android.getSdkDirectory().toPath());
    jsonLayout.setBuildToolsDir(Compat.BUILDTOOLS.getLocation(plugin).toPath());
    jsonLayout.setApplicationId(variant.getApplicationId());
    jsonLayout.setApplicationVariant(variant.getName());
    jsonLayout.setApks(getApks(variant));
    jsonLayout.setResourcePackages(getResourcePackages(variant));
    jsonLayout.setAssetsFolder(Compat.VARIANTS.getMergeAssetsOutput(variant).toPath());
    jsonLayout.setBootClassPath(getBootClasspath(android));

    List<ClasspathEntry> classpath;
    List<Path> reloadableResourcePath;

    classpath = Compat.TRANSFORM.getClasspath(project, variant);
    reloadableResourcePath = Compat.TRANSFORM.getReloadableResourcePath(project, variant);

    // With transforms disabled, the Compat classpath is re-marked here: the jar pass runs first,
    // then the AAR pass, and each pass keeps entries it does not match as they are.
    if (!Compat.TRANSFORM.transformsEnabled()) {
      // mark jars of other projects and of reloadable aars as reloadable
      classpath = JarExpander.expand(classpath, project, variant);
      classpath = AarExpander.expand(classpath, project, variant, Compat.AAR);

      // add the reloadable archives as reloadable resources
      reloadableResourcePath = new ArrayList<>(reloadableResourcePath);

      for (ClasspathEntry classpathEntry : classpath) {
        if (classpathEntry.isReloadable()) {
          // Only archive files are added as resources; a reloadable entry that is a class
          // directory stays on the classpath alone.
          if (!Files.isDirectory(classpathEntry.getArchivePath())) {
            reloadableResourcePath.add(classpathEntry.getArchivePath());
          }
        }
      }
    }

    jsonLayout.setClassPath(classpath);
    jsonLayout.setClasspathResourcesPath(reloadableResourcePath);

    jsonLayout.setAnnotationProcessors(getAnnotationProcessors(project));
    jsonLayout.setDaggerMembersChanged(getDagger2MembersChanged(project));

    // True when every compile task in the build either did no work or has no incremental-disabled
    // reason.
    jsonLayout.setJrebelCompile(isJrebelCompile(project));

    // Null exactly when isJrebelCompile returned true, since both look for the same extension on
    // tasks that did work.
    jsonLayout.setDisabledIncReason(getDisabledIncReason(project));
    jsonLayout.setPreheated(preheated);

    jsonLayout.setCompileSdkVersion(android.getCompileSdkVersion());
    jsonLayout.setMinSdkVersion(getMinSdkVersion(variant));
    jsonLayout.setTargetSdkVersion(getTargetSdkVersion(variant));

    jsonLayout.setJackEnabled(jackEnabled);

    jsonLayout.setGradleTimings(jRebelTimingsListener.getTimings());
    jsonLayout.setGradleFiles(Util.getGradleFiles(project));
    jsonLayout.setBuildDirectory(project.getBuildDir().toPath());
    // Per-variant data directory under the build directory: a fixed relative folder, then the
    // variant name, so "debug" and "release" never share one.
    jsonLayout.setRebelDataDir(project.getBuildDir().toPath().resolve("jrebel/data").resolve(variant.getName()));

    // When signing is not ready, the store and key fields are never set on the builder.
    if (variant.isSigningReady()) {
      jsonLayout.setStoreFile(variant.getSigningConfig().getStoreFile().toPath());
      jsonLayout.setStoreType(variant.getSigningConfig().getStoreType());
      jsonLayout.setStorePassword(variant.getSigningConfig().getStorePassword());
      jsonLayout.setKeyAlias(variant.getSigningConfig().getKeyAlias());
      jsonLayout.setKeyPassword(variant.getSigningConfig().getKeyPassword());
    }

    return jsonLayout.build();
  }

  /**
   * Yields one SplitArtifact per variant output, in output order, named after the output and
   * pointing at its output file.
   */
  private static List<SplitArtifact> getApks(ApplicationVariant variant) {
    List<SplitArtifact> ret = new ArrayList<>();

    for (BaseVariantOutput baseVariantOutput : variant.getOutputs()) {
      SplitArtifact.Builder builder = SplitArtifact.builder();

      builder.setName(baseVariantOutput.getName());
      builder.setPath(baseVariantOutput.getOutputFile().toPath());

      List<SplitFilter> filters = new ArrayList<>();
      // TODO: what if we have more than one output?
      for (OutputFile outputFile : baseVariantOutput.getOutputs()) {
        for (FilterData filterData : outputFile.getFilters()) {
          filters.add(SplitFilter.create(filterData.getFilterType(), filterData.getIdentifier()));
        }
      }

      builder.setFilters(filters);

      ret.add(builder.build());
    }

    return ret;
  }

  /**
   * Collects processor names from every compile task that did work; the set removes duplicates, so
   * a processor used by two modules appears once and the returned order is not defined.
   */
  private static List<String> getAnnotationProcessors(Project project) {

    Set<String> ret = new HashSet<>();
    for (JavaCompile javaCompile : getAllJavacTasks(project)) {
      if (!javaCompile.getDidWork()) {
        continue;
      }

      //noinspection unchecked
      List<String> procs = (List<String>) javaCompile.getExtensions().findByName(Compilation.ANNOTATION_PROCESSORS);
      if (procs != null) {
        ret.addAll(procs);
      }
    }

    return new ArrayList<>(ret);
  }

  /**
   * Returns true at the first compile task that did work and has the flag set to true; a missing
   * or false flag counts as unchanged.
   */
  private static boolean getDagger2MembersChanged(Project project) {
    for (JavaCompile javaCompile : getAllJavacTasks(project)) {
      if (!javaCompile.getDidWork()) {
        continue;
      }

      Boolean daggerMembersChanged = (Boolean) javaCompile.getExtensions().findByName(Compilation.DAGGER2_MEMBERS_CHANGED);
      if (daggerMembersChanged != null && daggerMembersChanged) {
        return true;
      }
    }

    return false;
  }

  /**
   * Same shape as getApks, but each path is the processed resource package rather than the APK.
   */
  private static List<SplitArtifact> getResourcePackages(ApplicationVariant variant) {
    List<SplitArtifact> ret = new ArrayList<>();

    for (BaseVariantOutput baseVariantOutput : variant.getOutputs()) {
      SplitArtifact.Builder artifact = SplitArtifact.builder();
      artifact.setName(baseVariantOutput.getName());

      //noinspection deprecation
      File path = (File) baseVariantOutput.getProcessResources().getExtensions().getExtraProperties().getProperties().get("processedResourcePackage");
      if (path == null) {
        path = baseVariantOutput.getProcessResources().getPackageOutputFile();
      }

      artifact.setPath(path.toPath());

      List<SplitFilter> filters = new ArrayList<>();
      // TODO: what if we have more than one output?
      for (OutputFile outputFile : baseVariantOutput.getOutputs()) {
        for (FilterData filterData : outputFile.getFilters()) {
          filters.add(SplitFilter.create(filterData.getFilterType(), filterData.getIdentifier()));
        }
      }

      artifact.setFilters(filters);
      ret.add(artifact.build());
    }

    return ret;
  }

  /**
   * Loops over all tasks without stopping early, so wasIncremental logs every non-incremental
   * task. Example: three tasks, one that did work with a disabled reason, gives false; no tasks at
   * all gives true.
   */
  private static boolean isJrebelCompile(Project project) {
    boolean wasIncremental = true;
    for (JavaCompile javaCompile : getAllJavacTasks(project)) {
      if (!wasIncremental(javaCompile)) {
        wasIncremental = false;
      }
    }

    return wasIncremental;
  }

  /**
   * Up-to-date tasks count as incremental, since they did not compile anything.
   */
  private static boolean wasIncremental(JavaCompile javac) {
    if (!javac.getDidWork()) {
      log.debug("javac task {} was up to date", javac);
      return true;
    }

    //noinspection unchecked
    String disabledReason = (String) javac.getExtensions().findByName(Compilation.INCREMENTAL_DISABLED_REASON);
    if (disabledReason != null) {
      log.debug("Incremental compilation for {} is disabled because it uses {}", javac, disabledReason);
      return false;
    }

    return true;
  }

  /**
   * Starts from the root project, so tasks of every module in the build are included, not only
   * this project's.
   */
  private static List<JavaCompile> getAllJavacTasks(Project project) {
    List<JavaCompile> ret = new ArrayList<>();

    for (Project p : project.getRootProject().getAllprojects()) {
      ret.addAll(p.getTasks().withType(JavaCompile.class));
    }

    return ret;
  }

  /**
   * Returns the first reason found in getAllJavacTasks order, or null when no task that did work
   * has one.
   */
  private static String getDisabledIncReason(Project project) {
    for (JavaCompile javaCompile : getAllJavacTasks(project)) {
      if (!javaCompile.getDidWork()) {
        continue;
      }

      //noinspection unchecked
      String disableReason = (String) javaCompile.getExtensions().findByName(Compilation.INCREMENTAL_DISABLED_REASON);
      if (disableReason != null) {
        return disableReason;
      }
    }

    return null;
  }

  /**
   * Converts each boot classpath file to a Path, keeping order.
   */
  private static List<Path> getBootClasspath(AppExtension android) {
    List<Path> ret = new ArrayList<>();

    for (File file : android.getBootClasspath()) {
      ret.add(file.toPath());
    }

    return ret;
  }

  /**
   * Null when the merged flavor declares no minimum SDK; otherwise its API level.
   */
  private static Integer getMinSdkVersion(ApplicationVariant variant) {
    ApiVersion minSdk = variant.getMergedFlavor().getMinSdkVersion();
    if (minSdk == null) {
      return null;
    }

    return minSdk.getApiLevel();
  }

  /**
   * Null when the merged flavor declares no target SDK; otherwise its API level.
   */
  private static Integer getTargetSdkVersion(ApplicationVariant variant) {
    ApiVersion targetSdk = variant.getMergedFlavor().getTargetSdkVersion();
    if (targetSdk == null) {
      return null;
    }

    return targetSdk.getApiLevel();
  }
}
