/*
 * createJRebelTasks registers the transform first and then visits every application variant. For
 * each variant, createVariantTasks switches off crunching, dexing and signing and, with an aapt2
 * path, adds a compile task. It then wraps each output's processResources task with pinning
 * actions and creates the layout task. The transform callback and the layout task meet only
 * through the name built by layoutTaskName. The pinning and unflag actions of one output share a
 * single JRebelPinResids.
 */
package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.tasks.MergeResources;
import com.android.build.gradle.tasks.ProcessAndroidResources;
import com.android.builder.model.ProductFlavor;
import com.talnolio.jrebel.android.gradle.GradleArgs;
import com.zt.jra.gradle.aapt2.JrAaptCompileTask;
import com.zt.jra.gradle.aapt2.JrAaptLinkAction;
import com.zt.jra.gradle.actions.Aapt2PostAction;
import com.zt.jra.gradle.actions.JRebelPinResids;
import com.zt.jra.gradle.actions.UnflagPublicResources;
import com.zt.jra.gradle.layout.Util;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;

/**
 * Adds the tasks and actions of the plugin to an Android application project: per application
 * variant a layout task "jrebel<Variant>" that runs after the variant is assembled, resource id
 * pinning around each processResources task, and, when an aapt2 binary is given, resource compiling
 * and linking with that aapt2. Crunching, dexing and APK signing are switched off, as the service
 * that takes over the APKs does that work.
 */
public class TaskManager {

  private static final Logger log = LoggerFactory.getLogger(TaskManager.class);

  /**
   * Both the task creation and the transform callback build the layout task name from this prefix,
   * so the two names always agree.
   */
  private static final String LAYOUT_TASK_PREFIX = "jrebel";

  private final Project project;
  private final AppPlugin androidPlugin;
  private final JRebelTimingsListener timingsListener;

  public TaskManager(Project project, AppPlugin androidPlugin, JRebelTimingsListener timingsListener) {
    this.project = project;
    this.androidPlugin = androidPlugin;
    this.timingsListener = timingsListener;
  }

  public void createJRebelTasks() {
    AppExtension android = project.getExtensions().getByType(AppExtension.class);
    // Before the Android plugin creates its variants, so that they get the transform.
    Compat.TRANSFORM.registerTransform(project, android);
    // The layout lists the inputs of these tasks, so it needs them to have run.
    Compat.TRANSFORM.addTransformRegisteredCallback(project, android,
        (task, variant) -> project.getTasks().getByName(layoutTaskName(variant)).dependsOn(task));
    // The transform callback above finds the layout task with getByName, which fails unless this
    // loop has already created that variant's layout task when the callback fires.
    Compat.VARIANTS.allAppVariants(project, variant -> createVariantTasks(android, variant));
  }

  private void createVariantTasks(AppExtension android, ApplicationVariant variant) {
    log.debug("Creating tasks for variant {}", variant.getName());
    // Read per variant; a null aapt2 path means no compile task is made and processResources keeps
    // its own main action.
    String aapt2Binary = Util.getProp(project, GradleArgs.AAPT2_BINARY);
    boolean traceLogging = Util.getBooleanProp(project, GradleArgs.TRACE_LOGGING);
    // The merge task is found by the name built from "merge", the variant and "Resources". Its
    // output folder is both the compile task's input and the pinning action's resource source.
    MergeResources mergeResources = (MergeResources) project.getTasks().getByName(Variants.taskName("merge", variant, "Resources"));

    Compat.RESOURCES.disableCrunchAndProcess(mergeResources);
    Compat.TRANSFORM.disableDex(project, variant);
    Compat.SIGNING.disableSigning(variant);

    JrAaptCompileTask aaptCompile = null;
    if (aapt2Binary != null) {
      aaptCompile = project.getTasks().create(Variants.taskName("jrAapt2Compile", variant, "Resources"), JrAaptCompileTask.class);
      aaptCompile.mergedFolder = mergeResources.getOutputDir();
      // One compiled folder per variant, e.g. build/intermediates/jrebel/aapt2/debug for the dir
      // name debug; pinning and linking both read it.
      aaptCompile.compiledFolder = new File(project.getBuildDir(), "intermediates/jrebel/aapt2/" + variant.getDirName());
      aaptCompile.aapt2Binary = new File(aapt2Binary);
      // Runs after merging because it reads the merged folder.
      aaptCompile.dependsOn(mergeResources);
      if (Compat.DATABINDING.isDataBindingEnabled(android)) {
        // the data binding task rewrites the merged layouts
        aaptCompile.dependsOn(Compat.DATABINDING.getDataBindingTask(project, variant));
      }
    }

    for (BaseVariantOutput output : variant.getOutputs()) {
      ProcessAndroidResources processResources = output.getProcessResources();
      File resourcePackage = processResources.getPackageOutputFile();
      // A sibling of the resource package with a jrebel- prefix, e.g. out/app.ap_ gives
      // out/jrebel-app.ap_. It is stored as an extra property of the task, so other code can find
      // it by that key.
      File processedResourcePackage = new File(resourcePackage.getParentFile(), "jrebel-" + resourcePackage.getName());
      processResources.getExtensions().getExtraProperties().set("processedResourcePackage", processedResourcePackage);

      // One pinning action per output; the unflag action below takes its public file and implicit
      // ids from this same object.
      JRebelPinResids pinResids = new JRebelPinResids(mergeResources.getOutputDir(), resourcePackage, aapt2Binary,
          aaptCompile == null ? null : aaptCompile.compiledFolder, traceLogging);
      // doFirst, so the pinning runs before the task's main action builds the package.
      processResources.doFirst(pinResids);
      if (aaptCompile != null) {
        processResources.dependsOn(aaptCompile);
        // Only the main action is swapped, so the pinning action added above still runs before the
        // new link action.
        processResources.setActions(Tasks.swapMainAction(processResources.getActions(),
            new JrAaptLinkAction(aapt2Binary, processResources, aaptCompile.compiledFolder)));
      }
      processResources.doLast(new UnflagPublicResources(pinResids.getJrebelPublicFile(), pinResids.getDefinedImplicitIds(),
          resourcePackage, processedResourcePackage));
      if (aaptCompile != null) {
        // doLast appends, so this runs after the unflag action.
        processResources.doLast(new Aapt2PostAction());
      }
    }

    JRebelTask layoutTask = project.getTasks().create(layoutTaskName(variant), JRebelTask.class);
    layoutTask.androidPlugin = androidPlugin;
    layoutTask.appVariant = variant;
    layoutTask.jRebelTimingsListener = timingsListener;
    // Decided per variant when the layout task asks, from the extension's build types and flavors.
    layoutTask.jackEnabled = v -> isJackEnabled(android, v);
    // hasProperty checks only presence, so any value, even false, turns preheating on.
    layoutTask.preheatEnabled = project.hasProperty(GradleArgs.PREHEAT_TRIGGER_KEY);
    String layout = Util.getProp(project, GradleArgs.LAYOUT);
    // A given layout path is resolved against the project directory; otherwise the file is
    // build/jrebel/layout-<variant>.json, e.g. layout-debug.json.
    layoutTask.outputFile = layout != null ? project.file(layout) : new File(project.getBuildDir(), "jrebel/layout-" + variant.getName() + ".json");
    layoutTask.moveApks = true;
    // The layout task waits for assemble, so the APKs it moves already exist.
    layoutTask.dependsOn(variant.getAssemble());
  }

  private static String layoutTaskName(ApplicationVariant variant) {
    return Variants.taskName(LAYOUT_TASK_PREFIX, variant, "");
  }

  /**
   * True when the variant's build type or one of its flavors enables Jack.
   */
  private static boolean isJackEnabled(AppExtension android, ApplicationVariant variant) {
    for (BuildType buildType : Compat.VARIANTS.buildTypes(android)) {
      // Matched by name against the DSL build types, which carry the Jack setting.
      // Boolean.TRUE.equals treats an unset null value as off.
      if (buildType.getName().equals(variant.getBuildType().getName()) && Boolean.TRUE.equals(Compat.JACK.isJackEnabled(buildType))) {
        return true;
      }
    }
    // Collects the variant's flavor names; for a variant without flavors the loop below matches
    // nothing.
    Set<String> flavorNames = new HashSet<>();
    for (ProductFlavor flavor : variant.getProductFlavors()) {
      flavorNames.add(flavor.getName());
    }
    for (com.android.build.gradle.internal.dsl.ProductFlavor flavor : Compat.VARIANTS.productFlavors(android)) {
      if (flavorNames.contains(flavor.getName()) && Boolean.TRUE.equals(Compat.JACK.isJackEnabled(flavor))) {
        return true;
      }
    }
    return false;
  }
}
