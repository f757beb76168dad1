/*
 * Gradle task that compiles each regular file of a merged resource folder with aapt2 into a
 * compiled-output folder. When Gradle reports an incremental run and the output folder exists,
 * only changed files are recompiled and outputs of removed files are deleted; otherwise the output
 * folder is wiped and everything is recompiled. Compilations run on parallel streams, and failures
 * are rethrown unchecked.
 */
package com.zt.jra.gradle.aapt2;

import com.zt.shaded.org.apache.commons.io.FileUtils;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.incremental.IncrementalTaskInputs;
import org.gradle.api.tasks.incremental.InputFileDetails;

public class JrAaptCompileTask extends DefaultTask {
  static final Logger log = LoggerFactory.getLogger(JrAaptCompileTask.class);

  /**
   * Set by the code that creates the task; the annotated getters below expose them to Gradle as
   * inputs and output so it can judge up-to-date state and report changed files.
   */
  public File mergedFolder;
  public File compiledFolder;
  public File aapt2Binary;

  @TaskAction
  void execute(IncrementalTaskInputs inputs) {
    try {
      doExecute(inputs);
    } catch (IOException e) {
      // The action declares no checked exceptions, so IOException is wrapped.
      throw new UncheckedIOException(e);
    }
  }

  @InputDirectory
  public File getMergedFolder() {
    return mergedFolder;
  }

  @OutputDirectory
  public File getCompiledFolder() {
    return compiledFolder;
  }

  @InputFile
  public File getAapt2Binary() {
    return aapt2Binary;
  }

  private void doExecute(IncrementalTaskInputs inputs) throws IOException {
    System.out.println("\nUsing JRebel for Android resource compiler\n");

    // Both conditions are needed: an incremental run without an output folder has no earlier
    // outputs to update, so it falls back to a full compile.
    if (inputs.isIncremental() && (compiledFolder.exists())) {
      log.debug("Performing incremental aapt compile, collecting changes");

      List<Path> toCompile = new ArrayList<>();
      List<Path> toDelete = new ArrayList<>();

      inputs.outOfDate(
          (InputFileDetails details) -> {
            toCompile.add(details.getFile().toPath());
            log.debug("Changed {}", details.getFile());
          });

      inputs.removed(
          (InputFileDetails details) -> {
            toDelete.add(details.getFile().toPath());
            log.debug("Removed {}", details.getFile());
          });

      toCompile
          .parallelStream()
          .filter(path -> Files.isRegularFile(path))
          .forEach(this::compile);
      toDelete.parallelStream().forEach(this::deleteIfDestinationExists);
    } else {
      log.debug("Performing full aapt compile");

      doFullCompile();
    }
  }

  private void doFullCompile() throws IOException {
    // Clearing first removes outputs of sources that no longer exist, which a plain recompile
    // would leave behind.
    FileUtils.deleteDirectory(compiledFolder);
    Files.createDirectories(compiledFolder.toPath());

    List<Path> inputs = Files.walk(mergedFolder.toPath())
            .filter(path -> Files.isRegularFile(path))
            .collect(Collectors.toList());
    inputs.parallelStream().forEach(this::compile);
  }

  private void compile(Path src) {
    try {
      Aapt2.compile(aapt2Binary.toPath(), src, compiledFolder.toPath());
    } catch (InterruptedException | TimeoutException | IOException e) {
      // Wrapped unchecked because the stream's forEach cannot pass checked exceptions; one failing
      // file ends the stream with this exception.
      throw new RuntimeException(e);
    }
  }

  private void deleteIfDestinationExists(Path src) {
    try {
      Path destination = destination(src);
      if (Files.isRegularFile(destination)) {
        Files.delete(destination);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Maps a source to its compiled name: values/strings.xml becomes values_strings.arsc.flat, and
   * drawable/icon.png becomes drawable_icon.png.flat.
   */
  private Path destination(Path orig) {
    Path relative = mergedFolder.toPath().relativize(orig);

    // Flat file name: relative path with separators replaced by '_'
    String fileNamePrefix = relative.toString().replace(File.separatorChar, '_');

    // Any relative path starting with "values" matches, so a qualified folder such as
    // values-fr/strings.xml becomes values-fr_strings.arsc.flat the same way.
    if (fileNamePrefix.startsWith("values") && fileNamePrefix.endsWith(".xml")) {
      fileNamePrefix = fileNamePrefix.substring(0, fileNamePrefix.length() - 4) + ".arsc";
    }

    return compiledFolder.toPath().resolve(fileNamePrefix + ".flat");
  }
}
