package com.zt.jra.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.ApplicationVariant;
import com.talnolio.jrebel.android.service.api.GradleToServiceEndpoint;
import com.talnolio.jrebel.android.util.layout.JsonLayoutFactory;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;
import com.talnolio.jrebel.android.util.layout.SplitArtifact;
import com.zt.jra.gradle.layout.LayoutFactory;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

/**
 * Writes the project layout JSON for one variant, optionally moving the APKs first, and then
 * notifies the service.
 */
public class JRebelTask extends DefaultTask {

  private static final Logger log = LoggerFactory.getLogger(JRebelTask.class);

  public AppPlugin androidPlugin;

  public ApplicationVariant appVariant;

  public JRebelTimingsListener jRebelTimingsListener;

  public boolean preheatEnabled;

  /** Whether Jack is enabled for the given variant */
  public Predicate<ApplicationVariant> jackEnabled;

  /** Whether to move APKs to the JRebel output folder */
  public boolean moveApks = false;

  @OutputFile
  public File outputFile;

  @TaskAction
  public void executeJRebelAction() throws IOException {
    // mark end of the last task
    jRebelTimingsListener.tasksFinished();

    // generate layout
    ProjectLayout layout = generateLayout();
    // Moving must come before writing so the written layout carries the new APK paths.
    if (moveApks) {
      layout = moveApks(layout);
    }

    // write layout to output file
    writeLayout(layout);

    // report that gradle phase has finished
    notifyPostCool();
  }

  private ProjectLayout generateLayout() {
    return LayoutFactory.getLayout(getProject(), androidPlugin,
      getProject().getExtensions().getByType(AppExtension.class), appVariant,
      jRebelTimingsListener, preheatEnabled, jackEnabled.test(appVariant));
  }

  private ProjectLayout moveApks(ProjectLayout layout) throws IOException {
    // move APKs to a separate per-variant directory under build/jrebel/outputs
    Path variantOutputsPath = getProject().getBuildDir().toPath().resolve("jrebel/outputs").resolve(appVariant.getName());
    Files.createDirectories(variantOutputsPath);

    List<SplitArtifact> newApks = new ArrayList<>();
    for (SplitArtifact apk : layout.getApks()) {
      // Targets are keyed by file name alone; the source directory is dropped.
      Path newApkPath = variantOutputsPath.resolve(apk.getPath().getFileName());

      // move the APK if it exists, otherwise remove a stale copy from the target
      if (Files.exists(apk.getPath())) {
        // REPLACE_EXISTING lets a copy left by an earlier run be overwritten.
        Files.move(apk.getPath(), newApkPath, StandardCopyOption.REPLACE_EXISTING);
      } else {
        Files.deleteIfExists(newApkPath);
      }

      // replace with new path
      newApks.add(apk.toBuilder().setPath(newApkPath).build());
    }
    // Every APK is listed at its new path, including ones that did not exist and were not moved.
    return layout.toBuilder().setApks(newApks).build();
  }

  private void writeLayout(ProjectLayout layout) throws IOException {
    // The parent directory is created first so writing works on a clean build directory.
    Files.createDirectories(outputFile.toPath().getParent());
    JsonLayoutFactory.write(layout, outputFile.toPath());
  }

  private void notifyPostCool() {
    // notify the service, if one is available, that Gradle tasks have finished
    Optional<GradleToServiceEndpoint> service = ServiceHttpClientFactory.createServiceEndpoint(getProject(), GradleToServiceEndpoint.class);
    // When no endpoint is available, no notification is sent.
    service.ifPresent(GradleToServiceEndpoint::gradleTasksFinished);
  }

}
