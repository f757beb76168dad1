/*
 * Replaces the compile task's main action. It gathers the .java sources, classpath, output
 * directory and javac options, then splits the classpath into reloadable entries (matched against
 * in-tree bundles and jars) and non-reloadable ones. It also parses the boot classpath, then calls
 * JavaCompiler.compile with all of these. Path entries that are not a .jar, a .zip or a directory
 * are dropped from the classpath, boot classpath and processor path. After compiling it publishes
 * the annotation processors, the Dagger member-change result and any non-incremental reason as
 * extensions on the compile task.
 */
package com.zt.jra.gradle.incremental;

import com.zt.jrebel.android.java.incremental.CompilerResult;
import com.zt.jrebel.android.java.incremental.JavaCompiler;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.tasks.compile.DefaultJavaCompileSpec;
import org.gradle.api.internal.tasks.compile.JavaCompilerArgumentsBuilder;
import org.gradle.api.specs.Spec;
import org.gradle.api.tasks.compile.JavaCompile;

public class JrJavacAction implements Action<Task> {

  public static final Logger log = LoggerFactory.getLogger(JrJavacAction.class);

  private final String jrebelVersion;
  private final JavaCompile javac;
  private final Set<String> inTreeBundles;
  private final Set<String> inTreeJars;
  private final boolean usesKotlin;
  private final boolean traceLogging;
  private final boolean syncSerialization;
  private final boolean ignoreRclassesApi;

  /**
   * Matches names ending in ".java" in any case with at least one character before it: "A.java"
   * (length 6) and "Foo.JAVA" pass, while ".java" alone (length 5) fails.
   */
  private static final Spec<File> JAVA_SOURCES_SPEC =
      new Spec<File>() {
        @Override
        public boolean isSatisfiedBy(File file) {
          String name = file.getName();
          int len = file.getName().length();
          return len > 5 &&
              name.substring(len - 5, len).equalsIgnoreCase(".java");
        }
      };

  JrJavacAction(String jrebelVersion,
                Set<String> inTreeBundles,
                Set<String> inTreeJars,
                JavaCompile javac,
                boolean usesKotlin,
                boolean traceLogging,
                boolean syncSerialization,
                boolean ignoreRclassesApi) {
    this.jrebelVersion = jrebelVersion;
    this.inTreeBundles = inTreeBundles;
    this.inTreeJars = inTreeJars;
    this.javac = javac;
    this.usesKotlin = usesKotlin;
    this.traceLogging = traceLogging;
    this.syncSerialization = syncSerialization;
    this.ignoreRclassesApi = ignoreRclassesApi;
  }

  @Override
  public void execute(Task javacTask) {
    Project project = javac.getProject();
    log.info("Executing incremental compilation for module {}", project.getName());

    Set<File> sources = javac.getSource().filter(JAVA_SOURCES_SPEC).getFiles();
    List<File> classpath = new ArrayList<File>();
    classpath.addAll(javac.getClasspath().getFiles());
    File classesOut = javac.getDestinationDir();

    List<String> javacOptions = processOptions(getOptions(javac), project);

    // Reloadable entries are those the compiler may reload. Everything else that is valid goes to
    // the non-reloadable set, whose LinkedHashSet keeps classpath order and drops duplicates.
    Set<File> reloadableClasspath = extractReloadableClasspath(classpath);
    Set<File> nonReloadableClasspath = new LinkedHashSet<File>();
    for (File f : classpath) {
      if (!reloadableClasspath.contains(f)) {
        if (isValidPathEntry(f)) {
          nonReloadableClasspath.add(f);
        }
      }
    }
    Set<File> bootClassPath = new LinkedHashSet<File>();
    // A null or empty boot classpath yields an empty set. Otherwise it is split on the platform
    // path separator, e.g. "rt.jar:notes.txt" on Unix keeps only rt.jar.
    String bootCpString = javac.getOptions().getBootClasspath();
    if (bootCpString != null && bootCpString.length() > 0) {
      String[] bootCpElems = bootCpString.split(File.pathSeparator);
      for (String bootCpElem : bootCpElems) {
        if (isValidPathEntry(new File(bootCpElem))) {
          bootClassPath.add(new File(bootCpElem));
        }
      }
    }

    CompilerResult result = JavaCompiler.compile(
          jrebelVersion,
          sources,
          bootClassPath,
          nonReloadableClasspath,
          reloadableClasspath,
          classesOut,
          javacOptions,
          javac.getOptions().getEncoding(),
          ignoreRclassesApi,
          usesKotlin,
          syncSerialization,
          traceLogging);
      // Processors are recorded only when there are some, while the Dagger result is always added.
      // The reason is added only when non-null.
      List<String> annotationProcessors = result.getAnnotationProcessors();
      if (!annotationProcessors.isEmpty()) {
        javac.getExtensions().add(
            Compilation.ANNOTATION_PROCESSORS, annotationProcessors);
      }
      javac.getExtensions().add(
          Compilation.DAGGER2_MEMBERS_CHANGED, result.getDaggerMembersChanged());
      if (result.nonIncrementalReason() != null) {
        javac.getExtensions().add(
            Compilation.INCREMENTAL_DISABLED_REASON, result.nonIncrementalReason());
      }
  }

  /**
   * Turns the compile options into strings and returns them after two adjustments.
   */
  private List<String> processOptions(List<? extends Object> options, Project project) {
    ArrayList<String> processedOptions = new ArrayList<String>();
    for (Object option : options) {
      processedOptions.add(option.toString());
    }

    // With no -sourcepath, javac looks for sources on the classpath. Pointing it at an empty
    // directory under build/jrebel keeps compilation to the files passed explicitly, and failure
    // to create that directory aborts the build.
    if (javac.getOptions().getSourcepath() == null ||
        javac.getOptions().getSourcepath().isEmpty()) {
      Path emptyDir = project.getBuildDir().toPath().resolve("jrebel").resolve("empty");
      try {
        Files.createDirectories(emptyDir);
        processedOptions.add("-sourcepath");
        processedOptions.add(emptyDir.toAbsolutePath().toString());
      } catch (IOException e) {
        throw new RuntimeException("Could not create empty directory in " + emptyDir, e);
      }
    }

    // Moves the index to the value after "-processorpath", or sets -1 when the flag is absent or
    // last. E.g. ["-processorpath", "a.jar:x.txt"] gives index 1.
    int processorPathIndex = processedOptions.indexOf("-processorpath");
    if (processorPathIndex == -1 || processorPathIndex + 1 >= processedOptions.size()) {
      processorPathIndex = -1;
    } else {
      processorPathIndex++;
    }
    if (processorPathIndex != -1) {
      StringBuilder sanitizedProcessorPath = new StringBuilder();
      String[] processorPath =
          processedOptions.get(processorPathIndex).split(File.pathSeparator);
      log.debug("Sanitizing {}", processedOptions.get(processorPathIndex));
      for (String processorCpEntry : processorPath) {
        if (isValidPathEntry(new File(processorCpEntry))) {
          sanitizedProcessorPath.append(processorCpEntry);
          sanitizedProcessorPath.append(File.pathSeparator);
        }
      }
      // Removes the trailing separator, so "a.jar:" becomes "a.jar". If no entry was valid, the
      // original value is left untouched.
      if (sanitizedProcessorPath.length() > 0) {
        sanitizedProcessorPath.delete(
            sanitizedProcessorPath.length() - File.pathSeparator.length(),
            sanitizedProcessorPath.length());
        processedOptions.set(processorPathIndex, sanitizedProcessorPath.toString());
      }
      log.debug("Sanitized path {}", processedOptions.get(processorPathIndex));
    }
    return processedOptions;
  }

  /**
   * Returns the valid entries that count as reloadable.
   */
  private Set<File> extractReloadableClasspath(List<File> classpath) {
    Set<File> reloadableClasspath = new HashSet<File>();
    for (File cpEntry : classpath) {
      if (!isValidPathEntry(cpEntry)) {
        continue;
      }
      File parent = cpEntry.getParentFile();
      // A jar inside an exploded-aar "jars" folder is matched by its bundle root. E.g.
      // ".../exploded-aar/lib/1.0/jars/classes.jar" is looked up as ".../exploded-aar/lib/1.0" in
      // inTreeBundles; any entry may still match by its own absolute path in inTreeJars.
      if (parent.getAbsolutePath().contains("exploded-aar") &&
          parent.getName().equals("jars")) {
        parent = parent.getParentFile();
      }
      if (inTreeBundles.contains(parent.getAbsolutePath()) ||
          inTreeJars.contains(cpEntry.getAbsolutePath())) {
        reloadableClasspath.add(cpEntry);
      }
    }
    return reloadableClasspath;
  }

  /**
   * Suffix checks are case-sensitive; a path that does not exist is not a directory, so a missing
   * folder is rejected.
   */
  private static boolean isValidPathEntry(File entry) {
    return entry.getName().endsWith(".zip") ||
        entry.getName().endsWith(".jar") ||
        entry.isDirectory();
  }

  /**
   * Calls the compile task's non-public createSpec reflectively and renders it with Gradle's
   * argument builder. Sources and classpath are left out because execute passes them separately.
   * Reflection failures become a RuntimeException.
   */
  private static List<String> getOptions(JavaCompile javac) {
    try {
      Method m = JavaCompile.class.getDeclaredMethod("createSpec");
      m.setAccessible(true);
      DefaultJavaCompileSpec spec = (DefaultJavaCompileSpec)m.invoke(javac);
      return new JavaCompilerArgumentsBuilder(spec)
          .includeSourceFiles(false)
          .includeClasspath(false)
          .build();
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }
}
