/*
 * Holds an immutable snapshot of a project's build setup (paths, classpath lists, signing
 * settings, version strings and flags) and gives it value semantics. The constructor rejects null
 * for every required value and stores the five signing values, the incremental-disable reason and
 * the two SDK levels as optional. equals, hashCode and toString all read the same thirty-two
 * fields in the same order. The nested Builder collects values through chained setters, reports
 * every unset required value at once in build, and then hands them to the AutoValue_ProjectLayout
 * constructor. toBuilder goes the other way: it seeds a Builder from an existing instance so a
 * caller can change a few values and build a new one.
 */
package com.talnolio.jrebel.android.util.layout;

import com.talnolio.jrebel.android.util.json.Timing;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract, so it is instantiated only through a subclass; each getter it overrides from
 * ProjectLayout returns its field unchanged.
 */
abstract class $AutoValue_ProjectLayout extends ProjectLayout {

  /**
   * Every field is final and set once in the constructor, so an instance never changes after
   * construction; the list fields hold whatever list objects the caller passed in.
   */
  private final Path projectRoot;
  private final Path rebelDataDir;
  private final Path buildDirectory;
  private final List<Timing> gradleTimings;
  private final Path sdkDir;
  private final String applicationId;
  private final String applicationVariant;
  private final List<SplitArtifact> apks;
  private final Path buildToolsDir;
  /**
   * The signing values from storeFile through keyPassword may each be null on its own; nothing
   * here requires them to be set together.
   */
  private final Path storeFile;
  private final String storeType;
  private final String storePassword;
  private final String keyAlias;
  private final String keyPassword;
  private final List<Path> classpathResourcesPath;
  private final List<ClasspathEntry> classPath;
  private final List<String> annotationProcessors;
  private final List<Path> bootClassPath;
  private final List<SplitArtifact> resourcePackages;
  private final Path assetsFolder;
  private final List<Path> gradleFiles;
  private final String compileSdkVersion;
  /**
   * Flags are primitive here, so they can never be null; the Builder keeps its copies boxed so
   * that it can tell an unset flag from a false one.
   */
  private final boolean jrebelCompile;
  private final String disabledIncReason;
  private final boolean preheated;
  private final boolean daggerMembersChanged;
  private final String buildSystemVersion;
  private final String androidPluginVersion;
  private final String rebelPluginVersion;
  /**
   * Boxed Integer so an unknown SDK level can be stored as null rather than as a sentinel number;
   * equals and hashCode treat null as a value of its own.
   */
  private final Integer minSdkVersion;
  private final Integer targetSdkVersion;
  private final boolean jackEnabled;

  $AutoValue_ProjectLayout(
      Path projectRoot,
      Path rebelDataDir,
      Path buildDirectory,
      List<Timing> gradleTimings,
      Path sdkDir,
      String applicationId,
      String applicationVariant,
      List<SplitArtifact> apks,
      Path buildToolsDir,
      @Nullable Path storeFile,
      @Nullable String storeType,
      @Nullable String storePassword,
      @Nullable String keyAlias,
      @Nullable String keyPassword,
      List<Path> classpathResourcesPath,
      List<ClasspathEntry> classPath,
      List<String> annotationProcessors,
      List<Path> bootClassPath,
      List<SplitArtifact> resourcePackages,
      Path assetsFolder,
      List<Path> gradleFiles,
      String compileSdkVersion,
      boolean jrebelCompile,
      @Nullable String disabledIncReason,
      boolean preheated,
      boolean daggerMembersChanged,
      String buildSystemVersion,
      String androidPluginVersion,
      String rebelPluginVersion,
      @Nullable Integer minSdkVersion,
      @Nullable Integer targetSdkVersion,
      boolean jackEnabled) {
    // Each required value is checked before it is assigned, so a failed check leaves no partly
    // used instance behind.
    if (projectRoot == null) {
      throw new NullPointerException("Null projectRoot");
    }
    this.projectRoot = projectRoot;
    if (rebelDataDir == null) {
      throw new NullPointerException("Null rebelDataDir");
    }
    this.rebelDataDir = rebelDataDir;
    if (buildDirectory == null) {
      throw new NullPointerException("Null buildDirectory");
    }
    this.buildDirectory = buildDirectory;
    if (gradleTimings == null) {
      throw new NullPointerException("Null gradleTimings");
    }
    this.gradleTimings = gradleTimings;
    if (sdkDir == null) {
      throw new NullPointerException("Null sdkDir");
    }
    this.sdkDir = sdkDir;
    if (applicationId == null) {
      throw new NullPointerException("Null applicationId");
    }
    this.applicationId = applicationId;
    if (applicationVariant == null) {
      throw new NullPointerException("Null applicationVariant");
    }
    this.applicationVariant = applicationVariant;
    if (apks == null) {
      throw new NullPointerException("Null apks");
    }
    this.apks = apks;
    if (buildToolsDir == null) {
      throw new NullPointerException("Null buildToolsDir");
    }
    this.buildToolsDir = buildToolsDir;
    // The five signing values are optional and are assigned without a null check, so any
    // combination of them may be absent.
    this.storeFile = storeFile;
    this.storeType = storeType;
    this.storePassword = storePassword;
    this.keyAlias = keyAlias;
    this.keyPassword = keyPassword;
    // Null checks resume for the list and path values that follow the optional signing group.
    if (classpathResourcesPath == null) {
      throw new NullPointerException("Null classpathResourcesPath");
    }
    this.classpathResourcesPath = classpathResourcesPath;
    if (classPath == null) {
      throw new NullPointerException("Null classPath");
    }
    this.classPath = classPath;
    if (annotationProcessors == null) {
      throw new NullPointerException("Null annotationProcessors");
    }
    this.annotationProcessors = annotationProcessors;
    if (bootClassPath == null) {
      throw new NullPointerException("Null bootClassPath");
    }
    this.bootClassPath = bootClassPath;
    if (resourcePackages == null) {
      throw new NullPointerException("Null resourcePackages");
    }
    this.resourcePackages = resourcePackages;
    if (assetsFolder == null) {
      throw new NullPointerException("Null assetsFolder");
    }
    this.assetsFolder = assetsFolder;
    if (gradleFiles == null) {
      throw new NullPointerException("Null gradleFiles");
    }
    this.gradleFiles = gradleFiles;
    if (compileSdkVersion == null) {
      throw new NullPointerException("Null compileSdkVersion");
    }
    this.compileSdkVersion = compileSdkVersion;
    // Primitive flags need no null check; disabledIncReason, which sits between them, is optional
    // and may be null.
    this.jrebelCompile = jrebelCompile;
    this.disabledIncReason = disabledIncReason;
    this.preheated = preheated;
    this.daggerMembersChanged = daggerMembersChanged;
    // The three version strings are required but stored exactly as given, with no check of their
    // format or of an empty value.
    if (buildSystemVersion == null) {
      throw new NullPointerException("Null buildSystemVersion");
    }
    this.buildSystemVersion = buildSystemVersion;
    if (androidPluginVersion == null) {
      throw new NullPointerException("Null androidPluginVersion");
    }
    this.androidPluginVersion = androidPluginVersion;
    if (rebelPluginVersion == null) {
      throw new NullPointerException("Null rebelPluginVersion");
    }
    this.rebelPluginVersion = rebelPluginVersion;
    // Both SDK levels are optional; null means the level is not known to this object.
    this.minSdkVersion = minSdkVersion;
    this.targetSdkVersion = targetSdkVersion;
    this.jackEnabled = jackEnabled;
  }

  /**
   * Each getter returns the stored reference directly, so a returned list is the same object the
   * constructor received.
   */
  @Override
  public Path getProjectRoot() {
    return projectRoot;
  }

  @Override
  public Path getRebelDataDir() {
    return rebelDataDir;
  }

  @Override
  public Path getBuildDirectory() {
    return buildDirectory;
  }

  @Override
  public List<Timing> getGradleTimings() {
    return gradleTimings;
  }

  @Override
  public Path getSdkDir() {
    return sdkDir;
  }

  @Override
  public String getApplicationId() {
    return applicationId;
  }

  @Override
  public String getApplicationVariant() {
    return applicationVariant;
  }

  @Override
  public List<SplitArtifact> getApks() {
    return apks;
  }

  @Override
  public Path getBuildToolsDir() {
    return buildToolsDir;
  }

  @Nullable
  @Override
  public Path getStoreFile() {
    return storeFile;
  }

  @Nullable
  @Override
  public String getStoreType() {
    return storeType;
  }

  @Nullable
  @Override
  public String getStorePassword() {
    return storePassword;
  }

  @Nullable
  @Override
  public String getKeyAlias() {
    return keyAlias;
  }

  @Nullable
  @Override
  public String getKeyPassword() {
    return keyPassword;
  }

  @Override
  public List<Path> getClasspathResourcesPath() {
    return classpathResourcesPath;
  }

  @Override
  public List<ClasspathEntry> getClassPath() {
    return classPath;
  }

  @Override
  public List<String> getAnnotationProcessors() {
    return annotationProcessors;
  }

  @Override
  public List<Path> getBootClassPath() {
    return bootClassPath;
  }

  @Override
  public List<SplitArtifact> getResourcePackages() {
    return resourcePackages;
  }

  @Override
  public Path getAssetsFolder() {
    return assetsFolder;
  }

  @Override
  public List<Path> getGradleFiles() {
    return gradleFiles;
  }

  @Override
  public String getCompileSdkVersion() {
    return compileSdkVersion;
  }

  @Override
  public boolean isJrebelCompile() {
    return jrebelCompile;
  }

  @Nullable
  @Override
  public String getDisabledIncReason() {
    return disabledIncReason;
  }

  @Override
  public boolean isPreheated() {
    return preheated;
  }

  /**
   * Uses a get prefix although it returns boolean; equals and the Builder copy constructor call it
   * by this name, so renaming it means changing both.
   */
  @Override
  public boolean getDaggerMembersChanged() {
    return daggerMembersChanged;
  }

  @Override
  public String getBuildSystemVersion() {
    return buildSystemVersion;
  }

  @Override
  public String getAndroidPluginVersion() {
    return androidPluginVersion;
  }

  @Override
  public String getRebelPluginVersion() {
    return rebelPluginVersion;
  }

  @Nullable
  @Override
  public Integer getMinSdkVersion() {
    return minSdkVersion;
  }

  @Nullable
  @Override
  public Integer getTargetSdkVersion() {
    return targetSdkVersion;
  }

  @Override
  public boolean isJackEnabled() {
    return jackEnabled;
  }

  /**
   * Lists every field in declaration order through string concatenation. Null fields print as the
   * word null, and lists print through their own toString. For example, an unset keyAlias appears
   * as "keyAlias=null".
   */
  @Override
  public String toString() {
    return "ProjectLayout{"
         + "projectRoot=" + projectRoot + ", "
         + "rebelDataDir=" + rebelDataDir + ", "
         + "buildDirectory=" + buildDirectory + ", "
         + "gradleTimings=" + gradleTimings + ", "
         + "sdkDir=" + sdkDir + ", "
         + "applicationId=" + applicationId + ", "
         + "applicationVariant=" + applicationVariant + ", "
         + "apks=" + apks + ", "
         + "buildToolsDir=" + buildToolsDir + ", "
         + "storeFile=" + storeFile + ", "
         + "storeType=" + storeType + ", "
         + "storePassword=" + storePassword + ", "
         + "keyAlias=" + keyAlias + ", "
         + "keyPassword=" + keyPassword + ", "
         + "classpathResourcesPath=" + classpathResourcesPath + ", "
         + "classPath=" + classPath + ", "
         + "annotationProcessors=" + annotationProcessors + ", "
         + "bootClassPath=" + bootClassPath + ", "
         + "resourcePackages=" + resourcePackages + ", "
         + "assetsFolder=" + assetsFolder + ", "
         + "gradleFiles=" + gradleFiles + ", "
         + "compileSdkVersion=" + compileSdkVersion + ", "
         + "jrebelCompile=" + jrebelCompile + ", "
         + "disabledIncReason=" + disabledIncReason + ", "
         + "preheated=" + preheated + ", "
         + "daggerMembersChanged=" + daggerMembersChanged + ", "
         + "buildSystemVersion=" + buildSystemVersion + ", "
         + "androidPluginVersion=" + androidPluginVersion + ", "
         + "rebelPluginVersion=" + rebelPluginVersion + ", "
         + "minSdkVersion=" + minSdkVersion + ", "
         + "targetSdkVersion=" + targetSdkVersion + ", "
         + "jackEnabled=" + jackEnabled
         + "}";
  }

  /**
   * Compares field by field and agrees with hashCode, which folds the same fields in the same
   * order, so equal objects can be used together as keys in hash-based collections.
   */
  @Override
  public boolean equals(Object o) {
    // The identity shortcut skips all thirty-two comparisons when an object is compared with
    // itself.
    if (o == this) {
      return true;
    }
    // Accepts any ProjectLayout, not only this class, and reads the other side through its
    // getters, so two implementations holding the same values compare equal. Anything else,
    // including null, falls through to false.
    if (o instanceof ProjectLayout) {
      ProjectLayout that = (ProjectLayout) o;
      // Required fields on this side are dereferenced without a null check because the constructor
      // forbids null there. Optional fields go through the ternary, so two nulls match and a null
      // never matches a value. Primitives use ==, and the chain stops at the first mismatch.
      return (this.projectRoot.equals(that.getProjectRoot()))
           && (this.rebelDataDir.equals(that.getRebelDataDir()))
           && (this.buildDirectory.equals(that.getBuildDirectory()))
           && (this.gradleTimings.equals(that.getGradleTimings()))
           && (this.sdkDir.equals(that.getSdkDir()))
           && (this.applicationId.equals(that.getApplicationId()))
           && (this.applicationVariant.equals(that.getApplicationVariant()))
           && (this.apks.equals(that.getApks()))
           && (this.buildToolsDir.equals(that.getBuildToolsDir()))
           && ((this.storeFile == null) ? (that.getStoreFile() == null) : this.storeFile.equals(that.getStoreFile()))
           && ((this.storeType == null) ? (that.getStoreType() == null) : this.storeType.equals(that.getStoreType()))
           && ((this.storePassword == null) ? (that.getStorePassword() == null) : this.storePassword.equals(that.getStorePassword()))
           && ((this.keyAlias == null) ? (that.getKeyAlias() == null) : this.keyAlias.equals(that.getKeyAlias()))
           && ((this.keyPassword == null) ? (that.getKeyPassword() == null) : this.keyPassword.equals(that.getKeyPassword()))
           && (this.classpathResourcesPath.equals(that.getClasspathResourcesPath()))
           && (this.classPath.equals(that.getClassPath()))
           && (this.annotationProcessors.equals(that.getAnnotationProcessors()))
           && (this.bootClassPath.equals(that.getBootClassPath()))
           && (this.resourcePackages.equals(that.getResourcePackages()))
           && (this.assetsFolder.equals(that.getAssetsFolder()))
           && (this.gradleFiles.equals(that.getGradleFiles()))
           && (this.compileSdkVersion.equals(that.getCompileSdkVersion()))
           && (this.jrebelCompile == that.isJrebelCompile())
           && ((this.disabledIncReason == null) ? (that.getDisabledIncReason() == null) : this.disabledIncReason.equals(that.getDisabledIncReason()))
           && (this.preheated == that.isPreheated())
           && (this.daggerMembersChanged == that.getDaggerMembersChanged())
           && (this.buildSystemVersion.equals(that.getBuildSystemVersion()))
           && (this.androidPluginVersion.equals(that.getAndroidPluginVersion()))
           && (this.rebelPluginVersion.equals(that.getRebelPluginVersion()))
           && ((this.minSdkVersion == null) ? (that.getMinSdkVersion() == null) : this.minSdkVersion.equals(that.getMinSdkVersion()))
           && ((this.targetSdkVersion == null) ? (that.getTargetSdkVersion() == null) : this.targetSdkVersion.equals(that.getTargetSdkVersion()))
           && (this.jackEnabled == that.isJackEnabled());
    }
    return false;
  }

  /**
   * Folds every field into h by multiplying by 1000003 and then XOR-ing in the field's hash, in
   * the same order equals compares them. Trace: h starts at 1, becomes 1000003 after the first
   * multiply, and a projectRoot hash of 5 gives 1000003 ^ 5 = 1000006. Later multiplications wrap
   * around in int arithmetic, which only changes the spread of values and not the agreement with
   * equals.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= projectRoot.hashCode();
    h *= 1000003;
    h ^= rebelDataDir.hashCode();
    h *= 1000003;
    h ^= buildDirectory.hashCode();
    h *= 1000003;
    h ^= gradleTimings.hashCode();
    h *= 1000003;
    h ^= sdkDir.hashCode();
    h *= 1000003;
    h ^= applicationId.hashCode();
    h *= 1000003;
    h ^= applicationVariant.hashCode();
    h *= 1000003;
    h ^= apks.hashCode();
    h *= 1000003;
    h ^= buildToolsDir.hashCode();
    h *= 1000003;
    // A null optional field contributes 0, which keeps hashing consistent with equals, where two
    // nulls count as equal.
    h ^= (storeFile == null) ? 0 : storeFile.hashCode();
    h *= 1000003;
    h ^= (storeType == null) ? 0 : storeType.hashCode();
    h *= 1000003;
    h ^= (storePassword == null) ? 0 : storePassword.hashCode();
    h *= 1000003;
    h ^= (keyAlias == null) ? 0 : keyAlias.hashCode();
    h *= 1000003;
    h ^= (keyPassword == null) ? 0 : keyPassword.hashCode();
    h *= 1000003;
    h ^= classpathResourcesPath.hashCode();
    h *= 1000003;
    h ^= classPath.hashCode();
    h *= 1000003;
    h ^= annotationProcessors.hashCode();
    h *= 1000003;
    h ^= bootClassPath.hashCode();
    h *= 1000003;
    h ^= resourcePackages.hashCode();
    h *= 1000003;
    h ^= assetsFolder.hashCode();
    h *= 1000003;
    h ^= gradleFiles.hashCode();
    h *= 1000003;
    h ^= compileSdkVersion.hashCode();
    h *= 1000003;
    // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode uses,
    // so flipping a single flag changes the result.
    h ^= jrebelCompile ? 1231 : 1237;
    h *= 1000003;
    h ^= (disabledIncReason == null) ? 0 : disabledIncReason.hashCode();
    h *= 1000003;
    h ^= preheated ? 1231 : 1237;
    h *= 1000003;
    h ^= daggerMembersChanged ? 1231 : 1237;
    h *= 1000003;
    h ^= buildSystemVersion.hashCode();
    h *= 1000003;
    h ^= androidPluginVersion.hashCode();
    h *= 1000003;
    h ^= rebelPluginVersion.hashCode();
    h *= 1000003;
    h ^= (minSdkVersion == null) ? 0 : minSdkVersion.hashCode();
    h *= 1000003;
    h ^= (targetSdkVersion == null) ? 0 : targetSdkVersion.hashCode();
    h *= 1000003;
    h ^= jackEnabled ? 1231 : 1237;
    return h;
  }

  /**
   * Returns a new Builder preloaded with this instance's values. Changing that builder never
   * alters this object, because its fields are final, and its build yields a separate instance.
   */
  @Override
  public ProjectLayout.Builder toBuilder() {
    return new $AutoValue_ProjectLayout.Builder(this);
  }

  /**
   * Mutable collector for the same thirty-two values. Setters return the builder for chaining and
   * validate nothing, so null can be set for any field and is caught only in build.
   */
  static final class Builder extends ProjectLayout.Builder {
    private Path projectRoot;
    private Path rebelDataDir;
    private Path buildDirectory;
    private List<Timing> gradleTimings;
    private Path sdkDir;
    private String applicationId;
    private String applicationVariant;
    private List<SplitArtifact> apks;
    private Path buildToolsDir;
    private Path storeFile;
    private String storeType;
    private String storePassword;
    private String keyAlias;
    private String keyPassword;
    private List<Path> classpathResourcesPath;
    private List<ClasspathEntry> classPath;
    private List<String> annotationProcessors;
    private List<Path> bootClassPath;
    private List<SplitArtifact> resourcePackages;
    private Path assetsFolder;
    private List<Path> gradleFiles;
    private String compileSdkVersion;
    /**
     * Boxed Boolean rather than boolean so that null can mean never set; build relies on this to
     * report a missing flag instead of quietly defaulting it to false.
     */
    private Boolean jrebelCompile;
    private String disabledIncReason;
    private Boolean preheated;
    private Boolean daggerMembersChanged;
    private String buildSystemVersion;
    private String androidPluginVersion;
    private String rebelPluginVersion;
    private Integer minSdkVersion;
    private Integer targetSdkVersion;
    private Boolean jackEnabled;
    /**
     * Starts with every field null, so each required value must be set before build succeeds.
     */
    Builder() {
    }
    /**
     * Copies every value from source through its getters, autoboxing the booleans. A builder made
     * this way already has all required values set whenever source returns none as null, so build
     * succeeds without further setter calls.
     */
    private Builder(ProjectLayout source) {
      this.projectRoot = source.getProjectRoot();
      this.rebelDataDir = source.getRebelDataDir();
      this.buildDirectory = source.getBuildDirectory();
      this.gradleTimings = source.getGradleTimings();
      this.sdkDir = source.getSdkDir();
      this.applicationId = source.getApplicationId();
      this.applicationVariant = source.getApplicationVariant();
      this.apks = source.getApks();
      this.buildToolsDir = source.getBuildToolsDir();
      this.storeFile = source.getStoreFile();
      this.storeType = source.getStoreType();
      this.storePassword = source.getStorePassword();
      this.keyAlias = source.getKeyAlias();
      this.keyPassword = source.getKeyPassword();
      this.classpathResourcesPath = source.getClasspathResourcesPath();
      this.classPath = source.getClassPath();
      this.annotationProcessors = source.getAnnotationProcessors();
      this.bootClassPath = source.getBootClassPath();
      this.resourcePackages = source.getResourcePackages();
      this.assetsFolder = source.getAssetsFolder();
      this.gradleFiles = source.getGradleFiles();
      this.compileSdkVersion = source.getCompileSdkVersion();
      this.jrebelCompile = source.isJrebelCompile();
      this.disabledIncReason = source.getDisabledIncReason();
      this.preheated = source.isPreheated();
      this.daggerMembersChanged = source.getDaggerMembersChanged();
      this.buildSystemVersion = source.getBuildSystemVersion();
      this.androidPluginVersion = source.getAndroidPluginVersion();
      this.rebelPluginVersion = source.getRebelPluginVersion();
      this.minSdkVersion = source.getMinSdkVersion();
      this.targetSdkVersion = source.getTargetSdkVersion();
      this.jackEnabled = source.isJackEnabled();
    }
    /**
     * Setters overwrite the previous value, so the last call for a field wins.
     */
    @Override
    public ProjectLayout.Builder setProjectRoot(Path projectRoot) {
      this.projectRoot = projectRoot;
      return this;
    }
    @Override
    public ProjectLayout.Builder setRebelDataDir(Path rebelDataDir) {
      this.rebelDataDir = rebelDataDir;
      return this;
    }
    @Override
    public ProjectLayout.Builder setBuildDirectory(Path buildDirectory) {
      this.buildDirectory = buildDirectory;
      return this;
    }
    @Override
    public ProjectLayout.Builder setGradleTimings(List<Timing> gradleTimings) {
      this.gradleTimings = gradleTimings;
      return this;
    }
    @Override
    public ProjectLayout.Builder setSdkDir(Path sdkDir) {
      this.sdkDir = sdkDir;
      return this;
    }
    @Override
    public ProjectLayout.Builder setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }
    @Override
    public ProjectLayout.Builder setApplicationVariant(String applicationVariant) {
      this.applicationVariant = applicationVariant;
      return this;
    }
    @Override
    public ProjectLayout.Builder setApks(List<SplitArtifact> apks) {
      this.apks = apks;
      return this;
    }
    @Override
    public ProjectLayout.Builder setBuildToolsDir(Path buildToolsDir) {
      this.buildToolsDir = buildToolsDir;
      return this;
    }
    /**
     * Optional setters accept null, which clears a value carried over from toBuilder.
     */
    @Override
    public ProjectLayout.Builder setStoreFile(@Nullable Path storeFile) {
      this.storeFile = storeFile;
      return this;
    }
    @Override
    public ProjectLayout.Builder setStoreType(@Nullable String storeType) {
      this.storeType = storeType;
      return this;
    }
    @Override
    public ProjectLayout.Builder setStorePassword(@Nullable String storePassword) {
      this.storePassword = storePassword;
      return this;
    }
    @Override
    public ProjectLayout.Builder setKeyAlias(@Nullable String keyAlias) {
      this.keyAlias = keyAlias;
      return this;
    }
    @Override
    public ProjectLayout.Builder setKeyPassword(@Nullable String keyPassword) {
      this.keyPassword = keyPassword;
      return this;
    }
    @Override
    public ProjectLayout.Builder setClasspathResourcesPath(List<Path> classpathResourcesPath) {
      this.classpathResourcesPath = classpathResourcesPath;
      return this;
    }
    @Override
    public ProjectLayout.Builder setClassPath(List<ClasspathEntry> classPath) {
      this.classPath = classPath;
      return this;
    }
    @Override
    public ProjectLayout.Builder setAnnotationProcessors(List<String> annotationProcessors) {
      this.annotationProcessors = annotationProcessors;
      return this;
    }
    @Override
    public ProjectLayout.Builder setBootClassPath(List<Path> bootClassPath) {
      this.bootClassPath = bootClassPath;
      return this;
    }
    @Override
    public ProjectLayout.Builder setResourcePackages(List<SplitArtifact> resourcePackages) {
      this.resourcePackages = resourcePackages;
      return this;
    }
    @Override
    public ProjectLayout.Builder setAssetsFolder(Path assetsFolder) {
      this.assetsFolder = assetsFolder;
      return this;
    }
    @Override
    public ProjectLayout.Builder setGradleFiles(List<Path> gradleFiles) {
      this.gradleFiles = gradleFiles;
      return this;
    }
    @Override
    public ProjectLayout.Builder setCompileSdkVersion(String compileSdkVersion) {
      this.compileSdkVersion = compileSdkVersion;
      return this;
    }
    /**
     * The primitive parameter is autoboxed into the Boolean field, so once this is called the flag
     * counts as set even when it is false.
     */
    @Override
    public ProjectLayout.Builder setJrebelCompile(boolean jrebelCompile) {
      this.jrebelCompile = jrebelCompile;
      return this;
    }
    @Override
    public ProjectLayout.Builder setDisabledIncReason(@Nullable String disabledIncReason) {
      this.disabledIncReason = disabledIncReason;
      return this;
    }
    @Override
    public ProjectLayout.Builder setPreheated(boolean preheated) {
      this.preheated = preheated;
      return this;
    }
    @Override
    public ProjectLayout.Builder setDaggerMembersChanged(boolean daggerMembersChanged) {
      this.daggerMembersChanged = daggerMembersChanged;
      return this;
    }
    @Override
    public ProjectLayout.Builder setBuildSystemVersion(String buildSystemVersion) {
      this.buildSystemVersion = buildSystemVersion;
      return this;
    }
    @Override
    public ProjectLayout.Builder setAndroidPluginVersion(String androidPluginVersion) {
      this.androidPluginVersion = androidPluginVersion;
      return this;
    }
    @Override
    public ProjectLayout.Builder setRebelPluginVersion(String rebelPluginVersion) {
      this.rebelPluginVersion = rebelPluginVersion;
      return this;
    }
    @Override
    public ProjectLayout.Builder setMinSdkVersion(@Nullable Integer minSdkVersion) {
      this.minSdkVersion = minSdkVersion;
      return this;
    }
    @Override
    public ProjectLayout.Builder setTargetSdkVersion(@Nullable Integer targetSdkVersion) {
      this.targetSdkVersion = targetSdkVersion;
      return this;
    }
    @Override
    public ProjectLayout.Builder setJackEnabled(boolean jackEnabled) {
      this.jackEnabled = jackEnabled;
      return this;
    }
    /**
     * Checks each required field and collects the names of all unset ones before failing, so one
     * error reports every gap at once. Optional fields are not checked and pass through as null.
     */
    @Override
    public ProjectLayout build() {
      // Starts empty and gains a leading space plus a name for each unset value. For example, with
      // projectRoot and jackEnabled unset it becomes " projectRoot jackEnabled", and the message
      // reads "Missing required properties: projectRoot jackEnabled".
      String missing = "";
      if (projectRoot == null) {
        missing += " projectRoot";
      }
      if (rebelDataDir == null) {
        missing += " rebelDataDir";
      }
      if (buildDirectory == null) {
        missing += " buildDirectory";
      }
      if (gradleTimings == null) {
        missing += " gradleTimings";
      }
      if (sdkDir == null) {
        missing += " sdkDir";
      }
      if (applicationId == null) {
        missing += " applicationId";
      }
      if (applicationVariant == null) {
        missing += " applicationVariant";
      }
      if (apks == null) {
        missing += " apks";
      }
      if (buildToolsDir == null) {
        missing += " buildToolsDir";
      }
      if (classpathResourcesPath == null) {
        missing += " classpathResourcesPath";
      }
      if (classPath == null) {
        missing += " classPath";
      }
      if (annotationProcessors == null) {
        missing += " annotationProcessors";
      }
      if (bootClassPath == null) {
        missing += " bootClassPath";
      }
      if (resourcePackages == null) {
        missing += " resourcePackages";
      }
      if (assetsFolder == null) {
        missing += " assetsFolder";
      }
      if (gradleFiles == null) {
        missing += " gradleFiles";
      }
      if (compileSdkVersion == null) {
        missing += " compileSdkVersion";
      }
      // Boxed flags are checked like the references, since null is the only sign that a setter was
      // never called; false is a set value and passes.
      if (jrebelCompile == null) {
        missing += " jrebelCompile";
      }
      if (preheated == null) {
        missing += " preheated";
      }
      if (daggerMembersChanged == null) {
        missing += " daggerMembersChanged";
      }
      if (buildSystemVersion == null) {
        missing += " buildSystemVersion";
      }
      if (androidPluginVersion == null) {
        missing += " androidPluginVersion";
      }
      if (rebelPluginVersion == null) {
        missing += " rebelPluginVersion";
      }
      if (jackEnabled == null) {
        missing += " jackEnabled";
      }
      // Empty means every required value is present, so construction can go ahead.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Passes all thirty-two values in declaration order, with the optional ones possibly still
      // null. Each call creates a new object, so calling build twice returns two distinct
      // instances.
      return new AutoValue_ProjectLayout(
          this.projectRoot,
          this.rebelDataDir,
          this.buildDirectory,
          this.gradleTimings,
          this.sdkDir,
          this.applicationId,
          this.applicationVariant,
          this.apks,
          this.buildToolsDir,
          this.storeFile,
          this.storeType,
          this.storePassword,
          this.keyAlias,
          this.keyPassword,
          this.classpathResourcesPath,
          this.classPath,
          this.annotationProcessors,
          this.bootClassPath,
          this.resourcePackages,
          this.assetsFolder,
          this.gradleFiles,
          this.compileSdkVersion,
          this.jrebelCompile,
          this.disabledIncReason,
          this.preheated,
          this.daggerMembersChanged,
          this.buildSystemVersion,
          this.androidPluginVersion,
          this.rebelPluginVersion,
          this.minSdkVersion,
          this.targetSdkVersion,
          this.jackEnabled);
    }
  }

}
