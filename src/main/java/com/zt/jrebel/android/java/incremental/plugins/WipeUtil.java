/*
 * Moves generated files matched by delete specs out of the source and class output folders into a
 * temporary folder, where they can later be restored or discarded. State is static, so begin must
 * run first to set the temporary path and reset the record of moved files. wipeAllBySpecs then
 * moves the files, after which commit empties the temporary folder or rollBack moves each file
 * back.
 */
package com.zt.jrebel.android.java.incremental.plugins;

import com.zt.shaded.org.apache.commons.io.FileUtils;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WipeUtil {

  static final Logger log = LoggerFactory.getLogger(WipeUtil.class);
  private static Path JREBEL_TMP_PATH;
  /**
   * Maps each temporary location to its original path. Only begin resets it.
   */
  private static Map<Path, Path> wipedFiles;

  public static void begin(Path jrebelTmpPath) {
    JREBEL_TMP_PATH = jrebelTmpPath;
    wipedFiles = new HashMap<>();
  }

  public static void commit() {
    try {
      // Deleting the temporary copies makes the wipe permanent. A failure is only logged.
      FileUtils.cleanDirectory(JREBEL_TMP_PATH.toFile());
      log.debug("finished committing wiped files");
    } catch (IOException e) {
      log.debug("failed cleaning the tmp directory {}", JREBEL_TMP_PATH.toFile().getAbsolutePath());
    }
  }

  public static void rollBack() {
    log.debug("need to roll back the wiped classes");
    for (Map.Entry<Path, Path> entry : wipedFiles.entrySet()) {
      Path tmp = entry.getKey();
      Path original = entry.getValue();
      try {
        // A file now present at the original path is deleted first, because Files.move without
        // REPLACE_EXISTING fails on an existing target.
        if (Files.exists(original)) {
          Files.delete(original);
        }
        Files.move(tmp, original);
        log.debug("rolled back deleted file {}", original.toFile().getAbsolutePath());
      } catch (Throwable e) {
        log.debug("failed to restore {} back to {}",
            tmp.toFile().getAbsolutePath(), original.toFile().getAbsolutePath());
        log.debug("error", e);
      }
    }
  }

  public static Set<String> wipeAllBySpecs(List<DeleteSpec> specs, final Path aptSourcesFolder, final Path classesFolder) {
    final Set<String> deletedClassFiles = new HashSet<>();

    // Grouping by folder lists each folder once and tests each file against every spec for that
    // folder.
    Map<Path, List<DeleteSpec>> groupedSpecs = groupDeleteSpecs(specs, aptSourcesFolder, classesFolder);
    for (final Map.Entry<Path, List<DeleteSpec>> entry : groupedSpecs.entrySet()) {
      final Path pkg = entry.getKey();
      final List<DeleteSpec> deleteSpecs = entry.getValue();
      // A missing folder is skipped without error.
      if (!Files.exists(pkg) || !Files.isDirectory(pkg)) {
        continue;
      }

      try {
        // only the files directly inside the package folder are visited
        Files.walkFileTree(pkg, Collections.<FileVisitOption>emptySet(), 1, new SimpleFileVisitor<Path>() {

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
              throws IOException {
            String name = file.getName(file.getNameCount() - 1).toString();

            for (DeleteSpec spec : deleteSpecs) {
              if (!spec.shouldDelete(name)) {
                continue;
              }

              // Only class files are reported back, as absolute path strings. Source files are
              // moved but not returned.
              if (name.endsWith(".class")) {
                deletedClassFiles.add(file.toAbsolutePath().toString());
              }

              Path relative;
              // The path below its root is kept under the temporary folder, so
              // classes/com/x/A.class lands at tmp/com/x/A.class.
              if (pkg.startsWith(classesFolder)) {
                relative = classesFolder.relativize(pkg.resolve(file));
              } else {
                relative = aptSourcesFolder.relativize(pkg.resolve(file));
              }

              Path tmpTarget = JREBEL_TMP_PATH.resolve(relative);
              log.debug("Moving generated artifact {} at {} to {}", name, pkg, tmpTarget);
              Files.createDirectories(tmpTarget.getParent());
              Files.move(file, tmpTarget);
              wipedFiles.put(tmpTarget, file);
              break;
            }
            return FileVisitResult.CONTINUE;
          }
        });
      } catch (IOException ex) {
        // An I/O failure aborts the whole wipe. Files already moved stay recorded for rollBack.
        throw new RuntimeException("Failed deleting processed files in " + pkg, ex);
      }
    }

    return deletedClassFiles;
  }

  private static Map<Path, List<DeleteSpec>> groupDeleteSpecs(List<DeleteSpec> specs, Path aptSourcesFolder, Path classesFolder) {
    Map<Path, List<DeleteSpec>> groupedSpecsMap = new HashMap<>();

    for (DeleteSpec spec : specs) {
      if (spec.getFileKinds().contains(DeleteSpec.Kind.SOURCES)) {
        groupSpecs(aptSourcesFolder, spec, groupedSpecsMap);
      }

      if (spec.getFileKinds().contains(DeleteSpec.Kind.CLASSES)) {
        groupSpecs(classesFolder, spec, groupedSpecsMap);
      }
    }

    return groupedSpecsMap;
  }

  private static void groupSpecs(Path rootFolder, DeleteSpec spec, Map<Path, List<DeleteSpec>> groupedSpecsMap) {
    // For example, the apt root with package path com/x gives apt/com/x, and specs naming the same
    // folder share one list.
    Path folder = rootFolder.resolve(spec.getRelativePackagePath());
    List<DeleteSpec> groupedSpecs = groupedSpecsMap.get(folder);
    if (groupedSpecs == null) {
      groupedSpecs = new ArrayList<>();
      groupedSpecsMap.put(folder, groupedSpecs);
    }
    groupedSpecs.add(spec);
  }
}
