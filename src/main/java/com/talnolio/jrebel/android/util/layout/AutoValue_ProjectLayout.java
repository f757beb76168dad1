/*
 * Converts a ProjectLayout, a fixed bundle of 32 project, build, signing, classpath, SDK and
 * version settings, to and from a flat JSON object through Gson. The outer class only passes its
 * constructor arguments up to its superclass. The nested adapter is built once per Gson instance
 * and takes one delegate adapter from Gson for each field. Optional setters can then change the
 * fallback values that reading uses. Writing emits every field under a fixed key. Reading starts
 * each field at its fallback and overwrites it only when the matching key holds a non-null value,
 * then builds a new instance from the results.
 */
package com.talnolio.jrebel.android.util.layout;

import com.talnolio.jrebel.android.util.json.Timing;
import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;
import com.zt.shaded.com.google.gson.reflect.TypeToken;
import com.zt.shaded.com.google.gson.stream.JsonReader;
import com.zt.shaded.com.google.gson.stream.JsonToken;
import com.zt.shaded.com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Warnings are suppressed across the class; the unchecked casts of the parameterized list adapters
 * in the adapter constructor would otherwise raise them.
 */
@SuppressWarnings("ALL")
final class AutoValue_ProjectLayout extends $AutoValue_ProjectLayout {
  /**
   * Takes the 32 values in the same order that read passes them at its end, so adding, removing or
   * reordering a field means editing this list, the super call and that call together. Three flags
   * are primitive booleans and cannot be null; minSdkVersion and targetSdkVersion are boxed
   * Integers and may be null.
   */
  AutoValue_ProjectLayout(
      final Path projectRoot,
      final Path rebelDataDir,
      final Path buildDirectory,
      final List<Timing> gradleTimings,
      final Path sdkDir,
      final String applicationId,
      final String applicationVariant,
      final List<SplitArtifact> apks,
      final Path buildToolsDir,
      final Path storeFile,
      final String storeType,
      final String storePassword,
      final String keyAlias,
      final String keyPassword,
      final List<Path> classpathResourcesPath,
      final List<ClasspathEntry> classPath,
      final List<String> annotationProcessors,
      final List<Path> bootClassPath,
      final List<SplitArtifact> resourcePackages,
      final Path assetsFolder,
      final List<Path> gradleFiles,
      final String compileSdkVersion,
      final boolean jrebelCompile,
      final String disabledIncReason,
      final boolean preheated,
      final boolean daggerMembersChanged,
      final String buildSystemVersion,
      final String androidPluginVersion,
      final String rebelPluginVersion,
      final Integer minSdkVersion,
      final Integer targetSdkVersion,
      final boolean jackEnabled) {
    // Forwards every argument unchanged and in the same position to the superclass, which holds
    // the values; nothing is checked or copied here.
    super(
    projectRoot,
    rebelDataDir,
    buildDirectory,
    gradleTimings,
    sdkDir,
    applicationId,
    applicationVariant,
    apks,
    buildToolsDir,
    storeFile,
    storeType,
    storePassword,
    keyAlias,
    keyPassword,
    classpathResourcesPath,
    classPath,
    annotationProcessors,
    bootClassPath,
    resourcePackages,
    assetsFolder,
    gradleFiles,
    compileSdkVersion,
    jrebelCompile,
    disabledIncReason,
    preheated,
    daggerMembersChanged,
    buildSystemVersion,
    androidPluginVersion,
    rebelPluginVersion,
    minSdkVersion,
    targetSdkVersion,
    jackEnabled);
  }

  /**
   * Serializes ProjectLayout under 32 JSON keys, one per constructor argument. Instance state is
   * the per-field fallback values and the delegate adapters. The adapters are final after
   * construction, but the fallbacks can change through the setters at any time and take effect on
   * the next read call. A key must be spelled the same in write and in read, or a written value
   * will not be read back and will quietly fall back to its default.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<ProjectLayout> {

    /**
     * Fallback values for reading: a field whose key is absent from the JSON, or present with a
     * null value, gets this value. They start as null so such fields stay null unless a setter
     * supplies something else.
     */
    private Path defaultProjectRoot = null;
    private Path defaultRebelDataDir = null;
    private Path defaultBuildDirectory = null;
    private List<Timing> defaultGradleTimings = null;
    private Path defaultSdkDir = null;
    private String defaultApplicationId = null;
    private String defaultApplicationVariant = null;
    private List<SplitArtifact> defaultApks = null;
    private Path defaultBuildToolsDir = null;
    private Path defaultStoreFile = null;
    private String defaultStoreType = null;
    private String defaultStorePassword = null;
    private String defaultKeyAlias = null;
    private String defaultKeyPassword = null;
    private List<Path> defaultClasspathResourcesPath = null;
    private List<ClasspathEntry> defaultClassPath = null;
    private List<String> defaultAnnotationProcessors = null;
    private List<Path> defaultBootClassPath = null;
    private List<SplitArtifact> defaultResourcePackages = null;
    private Path defaultAssetsFolder = null;
    private List<Path> defaultGradleFiles = null;
    private String defaultCompileSdkVersion = null;
    /**
     * Primitive fallbacks start as false instead of null, because the matching constructor
     * parameters are primitive booleans.
     */
    private boolean defaultJrebelCompile = false;
    private String defaultDisabledIncReason = null;
    private boolean defaultPreheated = false;
    private boolean defaultDaggerMembersChanged = false;
    private String defaultBuildSystemVersion = null;
    private String defaultAndroidPluginVersion = null;
    private String defaultRebelPluginVersion = null;
    /**
     * Boxed, so a missing SDK level is read as null rather than as 0.
     */
    private Integer defaultMinSdkVersion = null;
    private Integer defaultTargetSdkVersion = null;
    private boolean defaultJackEnabled = false;

    /**
     * One delegate per field, taken from Gson once in the constructor so that read and write do no
     * lookups. Path and element types such as Timing, SplitArtifact and ClasspathEntry serialize
     * however the given Gson instance is set up to handle them.
     */
    private final TypeAdapter<Path> projectRootAdapter;
    private final TypeAdapter<Path> rebelDataDirAdapter;
    private final TypeAdapter<Path> buildDirectoryAdapter;
    private final TypeAdapter<List<Timing>> gradleTimingsAdapter;
    private final TypeAdapter<Path> sdkDirAdapter;
    private final TypeAdapter<String> applicationIdAdapter;
    private final TypeAdapter<String> applicationVariantAdapter;
    private final TypeAdapter<List<SplitArtifact>> apksAdapter;
    private final TypeAdapter<Path> buildToolsDirAdapter;
    private final TypeAdapter<Path> storeFileAdapter;
    private final TypeAdapter<String> storeTypeAdapter;
    private final TypeAdapter<String> storePasswordAdapter;
    private final TypeAdapter<String> keyAliasAdapter;
    private final TypeAdapter<String> keyPasswordAdapter;
    private final TypeAdapter<List<Path>> classpathResourcesPathAdapter;
    private final TypeAdapter<List<ClasspathEntry>> classPathAdapter;
    private final TypeAdapter<List<String>> annotationProcessorsAdapter;
    private final TypeAdapter<List<Path>> bootClassPathAdapter;
    private final TypeAdapter<List<SplitArtifact>> resourcePackagesAdapter;
    private final TypeAdapter<Path> assetsFolderAdapter;
    private final TypeAdapter<List<Path>> gradleFilesAdapter;
    private final TypeAdapter<String> compileSdkVersionAdapter;
    private final TypeAdapter<Boolean> jrebelCompileAdapter;
    private final TypeAdapter<String> disabledIncReasonAdapter;
    private final TypeAdapter<Boolean> preheatedAdapter;
    private final TypeAdapter<Boolean> daggerMembersChangedAdapter;
    private final TypeAdapter<String> buildSystemVersionAdapter;
    private final TypeAdapter<String> androidPluginVersionAdapter;
    private final TypeAdapter<String> rebelPluginVersionAdapter;
    private final TypeAdapter<Integer> minSdkVersionAdapter;
    private final TypeAdapter<Integer> targetSdkVersionAdapter;
    private final TypeAdapter<Boolean> jackEnabledAdapter;

    /**
     * Asks Gson for every delegate adapter as the adapter is built, so the Gson instance passed in
     * must already know how to handle Path, Timing, SplitArtifact and ClasspathEntry. Fields of
     * the same declared type get their adapter through the same lookup.
     */
    public GsonTypeAdapter(Gson gson) {
      this.projectRootAdapter = gson.getAdapter(Path.class);
      this.rebelDataDirAdapter = gson.getAdapter(Path.class);
      this.buildDirectoryAdapter = gson.getAdapter(Path.class);
      // getAdapter with a TypeToken built by getParameterized returns a wildcard-typed adapter.
      // The cast to the concrete List type is unchecked, and the same pattern repeats for every
      // list field below.
      this.gradleTimingsAdapter = (TypeAdapter<List<Timing>>) gson.getAdapter(TypeToken.getParameterized(List.class, Timing.class));
      this.sdkDirAdapter = gson.getAdapter(Path.class);
      this.applicationIdAdapter = gson.getAdapter(String.class);
      this.applicationVariantAdapter = gson.getAdapter(String.class);
      this.apksAdapter = (TypeAdapter<List<SplitArtifact>>) gson.getAdapter(TypeToken.getParameterized(List.class, SplitArtifact.class));
      this.buildToolsDirAdapter = gson.getAdapter(Path.class);
      this.storeFileAdapter = gson.getAdapter(Path.class);
      this.storeTypeAdapter = gson.getAdapter(String.class);
      this.storePasswordAdapter = gson.getAdapter(String.class);
      this.keyAliasAdapter = gson.getAdapter(String.class);
      this.keyPasswordAdapter = gson.getAdapter(String.class);
      this.classpathResourcesPathAdapter = (TypeAdapter<List<Path>>) gson.getAdapter(TypeToken.getParameterized(List.class, Path.class));
      this.classPathAdapter = (TypeAdapter<List<ClasspathEntry>>) gson.getAdapter(TypeToken.getParameterized(List.class, ClasspathEntry.class));
      this.annotationProcessorsAdapter = (TypeAdapter<List<String>>) gson.getAdapter(TypeToken.getParameterized(List.class, String.class));
      this.bootClassPathAdapter = (TypeAdapter<List<Path>>) gson.getAdapter(TypeToken.getParameterized(List.class, Path.class));
      this.resourcePackagesAdapter = (TypeAdapter<List<SplitArtifact>>) gson.getAdapter(TypeToken.getParameterized(List.class, SplitArtifact.class));
      this.assetsFolderAdapter = gson.getAdapter(Path.class);
      this.gradleFilesAdapter = (TypeAdapter<List<Path>>) gson.getAdapter(TypeToken.getParameterized(List.class, Path.class));
      this.compileSdkVersionAdapter = gson.getAdapter(String.class);
      this.jrebelCompileAdapter = gson.getAdapter(Boolean.class);
      this.disabledIncReasonAdapter = gson.getAdapter(String.class);
      this.preheatedAdapter = gson.getAdapter(Boolean.class);
      this.daggerMembersChangedAdapter = gson.getAdapter(Boolean.class);
      this.buildSystemVersionAdapter = gson.getAdapter(String.class);
      this.androidPluginVersionAdapter = gson.getAdapter(String.class);
      this.rebelPluginVersionAdapter = gson.getAdapter(String.class);
      this.minSdkVersionAdapter = gson.getAdapter(Integer.class);
      this.targetSdkVersionAdapter = gson.getAdapter(Integer.class);
      this.jackEnabledAdapter = gson.getAdapter(Boolean.class);
    }

    /**
     * Every setter stores one fallback and returns this, so calls can be chained, for example new
     * GsonTypeAdapter(gson).setDefaultApplicationVariant("debug"). The new value is used only by
     * reads that start after the call.
     */
    public GsonTypeAdapter setDefaultProjectRoot(Path projectRoot) {
      this.defaultProjectRoot = projectRoot;
      return this;
    }

    public GsonTypeAdapter setDefaultRebelDataDir(Path rebelDataDir) {
      this.defaultRebelDataDir = rebelDataDir;
      return this;
    }

    public GsonTypeAdapter setDefaultBuildDirectory(Path buildDirectory) {
      this.defaultBuildDirectory = buildDirectory;
      return this;
    }

    /**
     * Stores the list reference itself. A read that finds no gradleTimings key hands this same
     * list to every ProjectLayout it builds.
     */
    public GsonTypeAdapter setDefaultGradleTimings(List<Timing> gradleTimings) {
      this.defaultGradleTimings = gradleTimings;
      return this;
    }

    public GsonTypeAdapter setDefaultSdkDir(Path sdkDir) {
      this.defaultSdkDir = sdkDir;
      return this;
    }

    public GsonTypeAdapter setDefaultApplicationId(String applicationId) {
      this.defaultApplicationId = applicationId;
      return this;
    }

    public GsonTypeAdapter setDefaultApplicationVariant(String applicationVariant) {
      this.defaultApplicationVariant = applicationVariant;
      return this;
    }

    public GsonTypeAdapter setDefaultApks(List<SplitArtifact> apks) {
      this.defaultApks = apks;
      return this;
    }

    public GsonTypeAdapter setDefaultBuildToolsDir(Path buildToolsDir) {
      this.defaultBuildToolsDir = buildToolsDir;
      return this;
    }

    public GsonTypeAdapter setDefaultStoreFile(Path storeFile) {
      this.defaultStoreFile = storeFile;
      return this;
    }

    public GsonTypeAdapter setDefaultStoreType(String storeType) {
      this.defaultStoreType = storeType;
      return this;
    }

    public GsonTypeAdapter setDefaultStorePassword(String storePassword) {
      this.defaultStorePassword = storePassword;
      return this;
    }

    public GsonTypeAdapter setDefaultKeyAlias(String keyAlias) {
      this.defaultKeyAlias = keyAlias;
      return this;
    }

    public GsonTypeAdapter setDefaultKeyPassword(String keyPassword) {
      this.defaultKeyPassword = keyPassword;
      return this;
    }

    public GsonTypeAdapter setDefaultClasspathResourcesPath(List<Path> classpathResourcesPath) {
      this.defaultClasspathResourcesPath = classpathResourcesPath;
      return this;
    }

    public GsonTypeAdapter setDefaultClassPath(List<ClasspathEntry> classPath) {
      this.defaultClassPath = classPath;
      return this;
    }

    public GsonTypeAdapter setDefaultAnnotationProcessors(List<String> annotationProcessors) {
      this.defaultAnnotationProcessors = annotationProcessors;
      return this;
    }

    public GsonTypeAdapter setDefaultBootClassPath(List<Path> bootClassPath) {
      this.defaultBootClassPath = bootClassPath;
      return this;
    }

    public GsonTypeAdapter setDefaultResourcePackages(List<SplitArtifact> resourcePackages) {
      this.defaultResourcePackages = resourcePackages;
      return this;
    }

    public GsonTypeAdapter setDefaultAssetsFolder(Path assetsFolder) {
      this.defaultAssetsFolder = assetsFolder;
      return this;
    }

    public GsonTypeAdapter setDefaultGradleFiles(List<Path> gradleFiles) {
      this.defaultGradleFiles = gradleFiles;
      return this;
    }

    public GsonTypeAdapter setDefaultCompileSdkVersion(String compileSdkVersion) {
      this.defaultCompileSdkVersion = compileSdkVersion;
      return this;
    }

    /**
     * Primitive fallback: passing true makes an absent or null jrebelCompile key read as true.
     */
    public GsonTypeAdapter setDefaultJrebelCompile(boolean jrebelCompile) {
      this.defaultJrebelCompile = jrebelCompile;
      return this;
    }

    public GsonTypeAdapter setDefaultDisabledIncReason(String disabledIncReason) {
      this.defaultDisabledIncReason = disabledIncReason;
      return this;
    }

    public GsonTypeAdapter setDefaultPreheated(boolean preheated) {
      this.defaultPreheated = preheated;
      return this;
    }

    public GsonTypeAdapter setDefaultDaggerMembersChanged(boolean daggerMembersChanged) {
      this.defaultDaggerMembersChanged = daggerMembersChanged;
      return this;
    }

    public GsonTypeAdapter setDefaultBuildSystemVersion(String buildSystemVersion) {
      this.defaultBuildSystemVersion = buildSystemVersion;
      return this;
    }

    public GsonTypeAdapter setDefaultAndroidPluginVersion(String androidPluginVersion) {
      this.defaultAndroidPluginVersion = androidPluginVersion;
      return this;
    }

    public GsonTypeAdapter setDefaultRebelPluginVersion(String rebelPluginVersion) {
      this.defaultRebelPluginVersion = rebelPluginVersion;
      return this;
    }

    /**
     * Passing null keeps a missing minSdkVersion as null in the result; any Integer given here
     * becomes the value for objects whose JSON lacks that key.
     */
    public GsonTypeAdapter setDefaultMinSdkVersion(Integer minSdkVersion) {
      this.defaultMinSdkVersion = minSdkVersion;
      return this;
    }

    public GsonTypeAdapter setDefaultTargetSdkVersion(Integer targetSdkVersion) {
      this.defaultTargetSdkVersion = targetSdkVersion;
      return this;
    }

    public GsonTypeAdapter setDefaultJackEnabled(boolean jackEnabled) {
      this.defaultJackEnabled = jackEnabled;
      return this;
    }

    /**
     * Writes one JSON object whose keys appear in a fixed order: the order of the constructor
     * parameters. Each value goes through its own delegate adapter, so a null field is handed to
     * that adapter as null.
     */
    @Override
    public void write(final JsonWriter jsonWriter, final ProjectLayout object) throws IOException {
      // A null layout becomes a JSON null literal instead of an empty object, which mirrors the
      // null check at the start of read.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      // Every key is emitted on every call, even when the value is null. Each name is followed
      // immediately by exactly one value, as JsonWriter requires.
      jsonWriter.beginObject();
      jsonWriter.name("projectRoot");
      projectRootAdapter.write(jsonWriter, object.getProjectRoot());
      jsonWriter.name("rebelDataDir");
      rebelDataDirAdapter.write(jsonWriter, object.getRebelDataDir());
      jsonWriter.name("buildDirectory");
      buildDirectoryAdapter.write(jsonWriter, object.getBuildDirectory());
      jsonWriter.name("gradleTimings");
      gradleTimingsAdapter.write(jsonWriter, object.getGradleTimings());
      jsonWriter.name("sdkDir");
      sdkDirAdapter.write(jsonWriter, object.getSdkDir());
      jsonWriter.name("applicationId");
      applicationIdAdapter.write(jsonWriter, object.getApplicationId());
      jsonWriter.name("applicationVariant");
      applicationVariantAdapter.write(jsonWriter, object.getApplicationVariant());
      jsonWriter.name("apks");
      apksAdapter.write(jsonWriter, object.getApks());
      jsonWriter.name("buildToolsDir");
      buildToolsDirAdapter.write(jsonWriter, object.getBuildToolsDir());
      jsonWriter.name("storeFile");
      storeFileAdapter.write(jsonWriter, object.getStoreFile());
      jsonWriter.name("storeType");
      storeTypeAdapter.write(jsonWriter, object.getStoreType());
      jsonWriter.name("storePassword");
      // The passwords and key alias are written out as whatever strings the layout returns, with
      // no change made here.
      storePasswordAdapter.write(jsonWriter, object.getStorePassword());
      jsonWriter.name("keyAlias");
      keyAliasAdapter.write(jsonWriter, object.getKeyAlias());
      jsonWriter.name("keyPassword");
      keyPasswordAdapter.write(jsonWriter, object.getKeyPassword());
      jsonWriter.name("classpathResourcesPath");
      classpathResourcesPathAdapter.write(jsonWriter, object.getClasspathResourcesPath());
      jsonWriter.name("classPath");
      classPathAdapter.write(jsonWriter, object.getClassPath());
      jsonWriter.name("annotationProcessors");
      annotationProcessorsAdapter.write(jsonWriter, object.getAnnotationProcessors());
      jsonWriter.name("bootClassPath");
      bootClassPathAdapter.write(jsonWriter, object.getBootClassPath());
      jsonWriter.name("resourcePackages");
      resourcePackagesAdapter.write(jsonWriter, object.getResourcePackages());
      jsonWriter.name("assetsFolder");
      assetsFolderAdapter.write(jsonWriter, object.getAssetsFolder());
      jsonWriter.name("gradleFiles");
      gradleFilesAdapter.write(jsonWriter, object.getGradleFiles());
      jsonWriter.name("compileSdkVersion");
      compileSdkVersionAdapter.write(jsonWriter, object.getCompileSdkVersion());
      jsonWriter.name("jrebelCompile");
      // The primitive boolean returned by the getter is autoboxed to Boolean for the Boolean
      // delegate adapter.
      jrebelCompileAdapter.write(jsonWriter, object.isJrebelCompile());
      jsonWriter.name("disabledIncReason");
      disabledIncReasonAdapter.write(jsonWriter, object.getDisabledIncReason());
      jsonWriter.name("preheated");
      preheatedAdapter.write(jsonWriter, object.isPreheated());
      jsonWriter.name("daggerMembersChanged");
      // Read back under the same key "daggerMembersChanged" by the matching case in read.
      daggerMembersChangedAdapter.write(jsonWriter, object.getDaggerMembersChanged());
      jsonWriter.name("buildSystemVersion");
      buildSystemVersionAdapter.write(jsonWriter, object.getBuildSystemVersion());
      jsonWriter.name("androidPluginVersion");
      androidPluginVersionAdapter.write(jsonWriter, object.getAndroidPluginVersion());
      jsonWriter.name("rebelPluginVersion");
      rebelPluginVersionAdapter.write(jsonWriter, object.getRebelPluginVersion());
      jsonWriter.name("minSdkVersion");
      minSdkVersionAdapter.write(jsonWriter, object.getMinSdkVersion());
      jsonWriter.name("targetSdkVersion");
      targetSdkVersionAdapter.write(jsonWriter, object.getTargetSdkVersion());
      jsonWriter.name("jackEnabled");
      jackEnabledAdapter.write(jsonWriter, object.isJackEnabled());
      // Closes the object begun above; if any delegate threw an IOException partway through, the
      // object is left open.
      jsonWriter.endObject();
    }

    /**
     * Builds a ProjectLayout from one JSON object. Keys may come in any order, unknown keys are
     * skipped, and absent keys keep their fallbacks. For example,
     * {"applicationId":"app","jrebelCompile":null,"extra":5} gives applicationId "app", leaves
     * jrebelCompile at its fallback (false by default), ignores "extra", and leaves all other
     * fields at their fallbacks.
     */
    @Override
    public ProjectLayout read(final JsonReader jsonReader) throws IOException {
      // A JSON null at the top level consumes the token and returns null instead of an object,
      // matching what write emits for a null layout.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      // Any other token, such as an array or a string, makes beginObject throw, so only an object
      // or null is accepted here.
      jsonReader.beginObject();
      // Each local starts at the current fallback, read once at this point. A setter called while
      // a read is in progress does not affect the values already copied.
      Path projectRoot = defaultProjectRoot;
      Path rebelDataDir = defaultRebelDataDir;
      Path buildDirectory = defaultBuildDirectory;
      List<Timing> gradleTimings = defaultGradleTimings;
      Path sdkDir = defaultSdkDir;
      String applicationId = defaultApplicationId;
      String applicationVariant = defaultApplicationVariant;
      List<SplitArtifact> apks = defaultApks;
      Path buildToolsDir = defaultBuildToolsDir;
      Path storeFile = defaultStoreFile;
      String storeType = defaultStoreType;
      String storePassword = defaultStorePassword;
      String keyAlias = defaultKeyAlias;
      String keyPassword = defaultKeyPassword;
      List<Path> classpathResourcesPath = defaultClasspathResourcesPath;
      List<ClasspathEntry> classPath = defaultClassPath;
      List<String> annotationProcessors = defaultAnnotationProcessors;
      List<Path> bootClassPath = defaultBootClassPath;
      List<SplitArtifact> resourcePackages = defaultResourcePackages;
      Path assetsFolder = defaultAssetsFolder;
      List<Path> gradleFiles = defaultGradleFiles;
      String compileSdkVersion = defaultCompileSdkVersion;
      // These three locals are primitive so that they can go straight into the constructor's
      // boolean parameters.
      boolean jrebelCompile = defaultJrebelCompile;
      String disabledIncReason = defaultDisabledIncReason;
      boolean preheated = defaultPreheated;
      boolean daggerMembersChanged = defaultDaggerMembersChanged;
      String buildSystemVersion = defaultBuildSystemVersion;
      String androidPluginVersion = defaultAndroidPluginVersion;
      String rebelPluginVersion = defaultRebelPluginVersion;
      Integer minSdkVersion = defaultMinSdkVersion;
      Integer targetSdkVersion = defaultTargetSdkVersion;
      boolean jackEnabled = defaultJackEnabled;

      // Walks the object's members in document order. If a key appears twice, the later value
      // overwrites the earlier one in the local.
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // An explicit null value is consumed and ignored, so the local keeps its fallback instead
        // of becoming null. This also means the Boolean delegates below never return null here,
        // which keeps the unboxing into the primitive booleans from throwing.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        // Matches the exact, case-sensitive key strings used in write. A key with different
        // spelling or case falls through to the default branch and is skipped.
        switch (_name) {
          case "projectRoot": {
            projectRoot = projectRootAdapter.read(jsonReader);
            break;
          }
          case "rebelDataDir": {
            rebelDataDir = rebelDataDirAdapter.read(jsonReader);
            break;
          }
          case "buildDirectory": {
            buildDirectory = buildDirectoryAdapter.read(jsonReader);
            break;
          }
          case "gradleTimings": {
            gradleTimings = gradleTimingsAdapter.read(jsonReader);
            break;
          }
          case "sdkDir": {
            sdkDir = sdkDirAdapter.read(jsonReader);
            break;
          }
          case "applicationId": {
            applicationId = applicationIdAdapter.read(jsonReader);
            break;
          }
          case "applicationVariant": {
            applicationVariant = applicationVariantAdapter.read(jsonReader);
            break;
          }
          case "apks": {
            apks = apksAdapter.read(jsonReader);
            break;
          }
          case "buildToolsDir": {
            buildToolsDir = buildToolsDirAdapter.read(jsonReader);
            break;
          }
          case "storeFile": {
            storeFile = storeFileAdapter.read(jsonReader);
            break;
          }
          case "storeType": {
            storeType = storeTypeAdapter.read(jsonReader);
            break;
          }
          case "storePassword": {
            storePassword = storePasswordAdapter.read(jsonReader);
            break;
          }
          case "keyAlias": {
            keyAlias = keyAliasAdapter.read(jsonReader);
            break;
          }
          case "keyPassword": {
            keyPassword = keyPasswordAdapter.read(jsonReader);
            break;
          }
          case "classpathResourcesPath": {
            classpathResourcesPath = classpathResourcesPathAdapter.read(jsonReader);
            break;
          }
          case "classPath": {
            classPath = classPathAdapter.read(jsonReader);
            break;
          }
          case "annotationProcessors": {
            annotationProcessors = annotationProcessorsAdapter.read(jsonReader);
            break;
          }
          case "bootClassPath": {
            bootClassPath = bootClassPathAdapter.read(jsonReader);
            break;
          }
          case "resourcePackages": {
            resourcePackages = resourcePackagesAdapter.read(jsonReader);
            break;
          }
          case "assetsFolder": {
            assetsFolder = assetsFolderAdapter.read(jsonReader);
            break;
          }
          case "gradleFiles": {
            gradleFiles = gradleFilesAdapter.read(jsonReader);
            break;
          }
          case "compileSdkVersion": {
            compileSdkVersion = compileSdkVersionAdapter.read(jsonReader);
            break;
          }
          case "jrebelCompile": {
            // The Boolean from the delegate is unboxed into the primitive local; the null check
            // above guarantees the value is non-null at this point.
            jrebelCompile = jrebelCompileAdapter.read(jsonReader);
            break;
          }
          case "disabledIncReason": {
            disabledIncReason = disabledIncReasonAdapter.read(jsonReader);
            break;
          }
          case "preheated": {
            preheated = preheatedAdapter.read(jsonReader);
            break;
          }
          case "daggerMembersChanged": {
            daggerMembersChanged = daggerMembersChangedAdapter.read(jsonReader);
            break;
          }
          case "buildSystemVersion": {
            buildSystemVersion = buildSystemVersionAdapter.read(jsonReader);
            break;
          }
          case "androidPluginVersion": {
            androidPluginVersion = androidPluginVersionAdapter.read(jsonReader);
            break;
          }
          case "rebelPluginVersion": {
            rebelPluginVersion = rebelPluginVersionAdapter.read(jsonReader);
            break;
          }
          case "minSdkVersion": {
            // The delegate's Integer is kept boxed, so the null check above is the only thing that
            // decides between a read value and the fallback.
            minSdkVersion = minSdkVersionAdapter.read(jsonReader);
            break;
          }
          case "targetSdkVersion": {
            targetSdkVersion = targetSdkVersionAdapter.read(jsonReader);
            break;
          }
          case "jackEnabled": {
            jackEnabled = jackEnabledAdapter.read(jsonReader);
            break;
          }
          // Unknown keys have their value skipped in full, nested objects and arrays included, so
          // the reader stays positioned on the next member name.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      // Consumes the closing brace. Only one object is consumed per call, so the reader is left
      // positioned after it.
      jsonReader.endObject();
      // Arguments follow the constructor's parameter order. Because several neighbouring
      // parameters share a type, such as the many Paths and Strings, swapping two of them would
      // still compile but would store values in the wrong fields.
      return new AutoValue_ProjectLayout(
          projectRoot,
          rebelDataDir,
          buildDirectory,
          gradleTimings,
          sdkDir,
          applicationId,
          applicationVariant,
          apks,
          buildToolsDir,
          storeFile,
          storeType,
          storePassword,
          keyAlias,
          keyPassword,
          classpathResourcesPath,
          classPath,
          annotationProcessors,
          bootClassPath,
          resourcePackages,
          assetsFolder,
          gradleFiles,
          compileSdkVersion,
          jrebelCompile,
          disabledIncReason,
          preheated,
          daggerMembersChanged,
          buildSystemVersion,
          androidPluginVersion,
          rebelPluginVersion,
          minSdkVersion,
          targetSdkVersion,
          jackEnabled);
    }
  }
}
