/*
 * Builds and runs aapt2 command lines: compile turns one resource file or folder into compiled
 * output in a folder, and link joins compiled files with a manifest and the platform jar into one
 * output file. Both hand their argument list to run, which starts the binary with a 15 minute
 * limit, copies its output to standard out and the debug log, and fails on a non-zero exit. Link
 * flags come from an Aapt2LinkOptions, and the compiled input paths reach aapt2 through a
 * temporary file rather than the command line itself.
 */
package com.zt.jra.gradle.aapt2;

import com.zt.jra.gradle.SymbolFile;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jDebugOutputStream;

public class Aapt2 {
  /**
   * Extensions kept uncompressed on every link; each one becomes a "-0 <ext>" pair, placed before
   * any extensions that come from the options.
   */
  private static final String[] DEFAULT_NOCOMPRESS_EXT =
      new String[]{
          ".jpg", ".jpeg", ".png", ".gif",

          // exclude known audio and video files.
          ".wav", ".mp2", ".mp3", ".ogg", ".aac", ".mpg", ".mpeg", ".mid",
          ".midi", ".smf", ".jet", ".rtttl", ".imy", ".xmf",
          ".mp4", ".m4a", ".m4v", ".3gp", ".3gpp", ".3g2", ".3gpp2",
          ".amr", ".awb", ".wma", ".wmv", ".webm", ".mkv"};

  static final Logger log = LoggerFactory.getLogger(Aapt2.class);

  /**
   * @param binary     aapt2 binary path.
   * @param srcFile    input file/folder path to compile.
   * @param outFolder  output folder containing compiled files.
   */
  public static void compile(
      Path binary, Path srcFile, Path outFolder)
      throws InterruptedException, IOException, TimeoutException {
    // Every path is made absolute so the command does not depend on the working directory of the
    // child process.
    List<String> cmd =
        Arrays.asList(
            binary.toAbsolutePath().toString(),
            "compile",
            "-o",
            outFolder.toAbsolutePath().toString(),
            srcFile.toAbsolutePath().toString());

    run(cmd);
  }

  public static void link(
      Path binary, File androidJar, File manifest, File output, List<Path> compiled,
      Aapt2LinkOptions opt) throws InterruptedException, IOException, TimeoutException {

    List<String> cmd = new ArrayList<>();
    cmd.add(binary.toAbsolutePath().toString());
    cmd.add("link");
    cmd.add("-I");
    cmd.add(androidJar.getAbsolutePath());
    cmd.add("--manifest");
    cmd.add(manifest.getAbsolutePath());
    cmd.add("--auto-add-overlay");
    cmd.add("-o");
    cmd.add(output.getAbsolutePath());

    // Each extension adds two arguments, so ".png" adds "-0" followed by ".png".
    for (String ext : DEFAULT_NOCOMPRESS_EXT) {
      cmd.add("-0");
      cmd.add(ext);
    }

    // Option flags follow the fixed flags and default extensions, so extensions from the options
    // arrive as further -0 pairs after the defaults.
    appendOpts(cmd, opt);

    cmd.add("--no-version-vectors");
    cmd.add("--legacy-mode");

    // Compiled inputs are passed through an argument file
    Path tmp = Files.createTempFile("aapt2", "input");
    try {
      try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(tmp))) {
        compiled.stream().map(Path::toAbsolutePath).map(Path::toString).forEach(pw::println);

        // PrintWriter does not throw on write failures, so checkError is the only way to notice a
        // short or broken input list before aapt2 reads it.
        if (pw.checkError()) throw new IOException("Err encountered while writing to " + tmp);
      }
      // The leading @ makes aapt2 read the listed paths, one per line, from the file.
      cmd.add("@" + tmp.toAbsolutePath().toString());

      run(cmd);
    } finally {
      // Removes the temp file on both success and failure of the link.
      Files.deleteIfExists(tmp);
    }
  }

  private static void appendOpts(List<String> cmd, Aapt2LinkOptions options) {
    // Adds --debug only when the value is present and true; an explicit false adds nothing.
    options.debug().filter(Boolean::booleanValue).ifPresent(debug -> cmd.add("--debug"));
    options.minSdkVersion().ifPresent(minSdkVersion -> {
      cmd.add("--min-sdk-version");
      cmd.add(String.valueOf(minSdkVersion));
    });
    options.targetSdkVersion().ifPresent(targetSdkVersion -> {
      cmd.add("--target-sdk-version");
      cmd.add(String.valueOf(targetSdkVersion));
    });
    options.versionCode().ifPresent(versionCode -> {
      cmd.add("--version-code");
      cmd.add(String.valueOf(versionCode));
    });
    options.versionName().ifPresent(versionName -> {
      cmd.add("--version-name");
      cmd.add(versionName);
    });
    options.javaOut().ifPresent(javaOut -> {
      cmd.add("--java");
      cmd.add(javaOut.getAbsolutePath());
    });
    options.customPackage().ifPresent(customPackage -> {
      cmd.add("--custom-package");
      cmd.add(customPackage);
    });
    // Each symbol file becomes "package:absolutePath", so package com.example.app with file
    // /b/R.txt gives "com.example.app:/b/R.txt".
    for (SymbolFile symbolFile : options.inputSymbols()) {
      cmd.add("--input-symbol-file");
      cmd.add(symbolFile.packageName + ":" + symbolFile.symbols.getAbsolutePath());
    }
    for (String ext : options.noCompressExtensions()) {
      cmd.add("-0");
      cmd.add(ext);
    }
  }

  private static void run(List<String> cmd)
      throws InterruptedException, TimeoutException, IOException {

    // After 15 minutes execute throws TimeoutException, and exitValueNormal makes a non-zero exit
    // code fail the call with an exception.
    new ProcessExecutor(cmd)
        .redirectOutput(System.out)
        .redirectOutputAlsoTo(new Slf4jDebugOutputStream(log))
        .timeout(15, TimeUnit.MINUTES)
        .exitValueNormal()
        .execute();
  }

}
