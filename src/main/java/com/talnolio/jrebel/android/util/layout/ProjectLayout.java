/*
 * Describes an Android build as read-only properties: project, data and build directories,
 * recorded Gradle timings, SDK and build tools locations, and application id and variant. It also
 * holds the APK and resource package splits, signing settings, class paths, annotation processors,
 * Gradle files, version strings and several flags. Layouts are created through builder(), and
 * changed copies through toBuilder(), whose Builder mirrors each getter with a setter.
 * typeAdapter(Gson) supplies the adapter that converts layouts to and from JSON.
 */
package com.talnolio.jrebel.android.util.layout;

import com.talnolio.jrebel.android.util.json.Timing;
import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * This class represents Android project layout.
 */
public abstract class ProjectLayout {

  public abstract Path getProjectRoot();
  public abstract Path getRebelDataDir();
  public abstract Path getBuildDirectory();
  public abstract List<Timing> getGradleTimings();

  public abstract Path getSdkDir();
  public abstract String getApplicationId();
  public abstract String getApplicationVariant();

  public abstract List<SplitArtifact> getApks();
  public abstract Path getBuildToolsDir();

  @Nullable
  public abstract Path getStoreFile();

  @Nullable
  public abstract String getStoreType();

  @Nullable
  public abstract String getStorePassword();

  @Nullable
  public abstract String getKeyAlias();

  @Nullable
  public abstract String getKeyPassword();

  public abstract List<Path> getClasspathResourcesPath();
  public abstract List<ClasspathEntry> getClassPath();
  public abstract List<String> getAnnotationProcessors();

  public abstract List<Path> getBootClassPath();

  public abstract List<SplitArtifact> getResourcePackages();

  public abstract Path getAssetsFolder();

  public abstract List<Path> getGradleFiles();

  public abstract String getCompileSdkVersion();

  public abstract boolean isJrebelCompile();

  @Nullable
  public abstract String getDisabledIncReason();

  public abstract boolean isPreheated();

  public abstract boolean getDaggerMembersChanged();

  public abstract String getBuildSystemVersion();

  public abstract String getAndroidPluginVersion();

  public abstract String getRebelPluginVersion();

  @Nullable
  public abstract Integer getMinSdkVersion();

  @Nullable
  public abstract Integer getTargetSdkVersion();

  public abstract boolean isJackEnabled();

  public abstract Builder toBuilder();

  /**
   * Passes the given Gson to AutoValue_ProjectLayout.GsonTypeAdapter, which reads and writes
   * layouts as JSON.
   */
  public static TypeAdapter<ProjectLayout> typeAdapter(Gson gson) {
    return new AutoValue_ProjectLayout.GsonTypeAdapter(gson);
  }

  /**
   * Each call returns a new $AutoValue_ProjectLayout.Builder, so separate callers never share
   * builder state.
   */
  public static Builder builder() {
    return new $AutoValue_ProjectLayout.Builder();
  }

  /**
   * Every setter returns the builder so that calls can chain, ending with build().
   */
  public abstract static class Builder {
    public abstract Builder setProjectRoot(Path path);
    public abstract Builder setRebelDataDir(Path path);
    public abstract Builder setBuildDirectory(Path path);
    public abstract Builder setGradleTimings(List<Timing> timings);

    public abstract Builder setSdkDir(Path path);
    public abstract Builder setApplicationId(String applicationId);
    public abstract Builder setApplicationVariant(String variant);

    public abstract Builder setApks(List<SplitArtifact> splitApks);
    public abstract Builder setBuildToolsDir(Path path);

    public abstract Builder setStoreFile(Path path);
    public abstract Builder setStoreType(String type);
    public abstract Builder setStorePassword(String password);
    public abstract Builder setKeyAlias(String alias);
    public abstract Builder setKeyPassword(String password);

    public abstract Builder setClasspathResourcesPath(List<Path> paths);
    public abstract Builder setClassPath(List<ClasspathEntry> classPath);
    public abstract Builder setAnnotationProcessors(List<String> annotationProcessors);

    public abstract Builder setBootClassPath(List<Path> classpath);

    public abstract Builder setResourcePackages(List<SplitArtifact> resources);

    public abstract Builder setAssetsFolder(Path path);

    public abstract Builder setGradleFiles(List<Path> gradleFiles);

    public abstract Builder setCompileSdkVersion(String version);

    public abstract Builder setJrebelCompile(boolean jrebelCompile);

    public abstract Builder setDisabledIncReason(String reason);

    public abstract Builder setDaggerMembersChanged(boolean changed);

    public abstract Builder setPreheated(boolean preheated);

    public abstract Builder setBuildSystemVersion(String version);

    public abstract Builder setAndroidPluginVersion(String version);

    public abstract Builder setRebelPluginVersion(String version);

    public abstract Builder setMinSdkVersion(Integer version);

    public abstract Builder setTargetSdkVersion(Integer version);

    public abstract Builder setJackEnabled(boolean jackEnabled);

    public abstract ProjectLayout build();
  }

}
