/*
 * Gradle action that links the compiled resources with aapt2. It walks the compiled-output folder
 * for regular files, reads the manifest, output file and link options from the
 * ProcessAndroidResources task, finds the platform android jar through that task's builder, and
 * calls Aapt2.link. Checked failures from any step are rethrown as a RuntimeException.
 */
package com.zt.jra.gradle.aapt2;

import com.android.build.gradle.internal.tasks.BaseTask;
import com.android.build.gradle.tasks.ProcessAndroidResources;
import com.android.builder.core.AndroidBuilder;
import com.android.sdklib.IAndroidTarget;
import com.zt.jra.gradle.Compat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.Task;

public class JrAaptLinkAction implements Action<Task> {

  private final String aapt2Binary;
  private final ProcessAndroidResources processResources;
  private final File compileOut;

  public JrAaptLinkAction(
      String aapt2Binary, ProcessAndroidResources processResources, File compileOut) {
    this.aapt2Binary = aapt2Binary;
    this.processResources = processResources;
    this.compileOut = compileOut;
  }

  @Override
  public void execute(Task task) {
    try {
      System.out.println("\nUsing JRebel for Android resource linker\n");

      // Every regular file under compileOut is passed, so any leftover file in that folder is
      // linked too.
      List<Path> inputs =
          Files.walk(compileOut.toPath())
              .filter(path -> Files.isRegularFile(path))
              .collect(Collectors.toList());

      Aapt2.link(
          Paths.get(aapt2Binary),
          getAndroidJar(),
          processResources.getManifestFile(),
          processResources.getPackageOutputFile(),
          inputs,
          createOptions(processResources));
    } catch (IllegalAccessException
        | InvocationTargetException
        | NoSuchMethodException
        | IOException
        | InterruptedException
        | TimeoutException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only values the task provides are set: a null source dir, package or no-compress list leaves
   * that option empty or at its empty default.
   */
  private Aapt2LinkOptions createOptions(ProcessAndroidResources processResources) {
    Aapt2LinkOptions.Builder builder = Aapt2LinkOptions.builder();

    File sourceOut = processResources.getSourceOutputDir();
    if (sourceOut != null) {
      builder.javaOut(sourceOut);
    }

    String customPackage = processResources.getPackageForR();
    if (customPackage != null) {
      builder.customPackage(customPackage);
    }

    // Always set, because build throws when inputSymbols is missing.
    builder.inputSymbols(Compat.SYMBOLS.getSymbolFiles(processResources));

    Collection<String> noCompress = processResources.getAaptOptions().getNoCompress();
    if (noCompress != null) {
      builder.noCompressExtensions(noCompress);
    }

    // Passed unconditionally; Aapt2 adds --debug only when this is true.
    builder.debug(processResources.getDebuggable());

    return builder.build();
  }

  private File getAndroidJar()
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // getBuilder is not accessible, so it is called reflectively
    Method m = BaseTask.class.getDeclaredMethod("getBuilder");
    // getDeclaredMethod finds the method even when it is not public, and setAccessible lifts the
    // access check so invoke can call it on processResources.
    m.setAccessible(true);

    AndroidBuilder builder = (AndroidBuilder) m.invoke(processResources);
    return builder.getTarget().getFile(IAndroidTarget.ANDROID_JAR);
  }
}
