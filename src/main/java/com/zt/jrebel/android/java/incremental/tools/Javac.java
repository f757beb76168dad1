/*
 * Compiles Java sources in-process with the system compiler. compile turns the caller's options,
 * output directory, classpath and annotation-processing flags into a javac argument list, sorts
 * the source paths, and passes everything to execute. A false result from the compiler or a
 * RuntimeException while compiling surfaces as BuildFailure, and the file manager is closed in
 * every case.
 */
package com.zt.jrebel.android.java.incremental.tools;

import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class Javac {
    public static final Logger log = LoggerFactory.getLogger(Javac.class);

    private final static JavaCompiler compiler;

    static {
        // getSystemJavaCompiler returns null when the running Java installation has no compiler.
        compiler = ToolProvider.getSystemJavaCompiler();
    }

    public static void compile(List<File> classPath, File compiledClassesOutputDir,
                               List<String> javacOptions, Collection<String> sourceFilePaths,
                               Charset encoding, boolean withProc, boolean procOnly,
                               boolean traceLog) {
        List<String> javacArgs = new ArrayList<String>();

        for (Object arg : javacOptions) {
            // -Werror is left out when only running annotation processing
            if (procOnly && arg.toString().equals("-Werror")) continue;
            javacArgs.add(arg.toString());
        }

        javacArgs.add("-d");
        javacArgs.add(compiledClassesOutputDir.getAbsolutePath());

        String cpString = "";
        // Each entry is followed by the platform path separator, with backslashes turned into
        // slashes; on Windows, [C:\a, C:\b] gives "C:/a;C:/b;".
        for (File cp : classPath) cpString += cp.getAbsolutePath().replace('\\', '/') + File.pathSeparatorChar;

        if (!classPath.isEmpty()) {
            javacArgs.add("-cp");
            // The substring drops the trailing separator, so the example becomes "C:/a;C:/b". The
            // isEmpty guard matters because substring(0, -1) on an empty string would throw.
            javacArgs.add(cpString.substring(0, cpString.length() - 1));
        }

        // -proc:none disables annotation processors, while -proc:only runs them without producing
        // class files.
        if (!withProc) {
            javacArgs.add("-proc:none");
        }
        if (procOnly) {
            javacArgs.add("-proc:only");
        }

        List<String> sources = new ArrayList<String>(sourceFilePaths);
        // Sorting makes the compile order the same whatever the order of the incoming collection.
        Collections.sort(sources);

        List<File> sourceFiles = new ArrayList<File>();
        for (String sfp : sources) sourceFiles.add(new File(sfp));

        log.debug("Compiling {} classes: {}", sourceFiles.size(), sourceFiles);

        if (traceLog) {
            // This logs javacOptions as given, so the -d, -cp and -proc arguments built above do
            // not appear in the trace.
            logCompilerInput(classPath, compiledClassesOutputDir, javacOptions);
        }

        execute(javacArgs, encoding, sourceFiles);
    }

    private static void logCompilerInput(List<File> classpath, File classesOutput, List<String> javacArgs) {
        StringBuilder readableOutput = new StringBuilder();
        readableOutput.append("\nInput for (new) incremental compiler:");

        readableOutput.append("\n\nCP:");
        for (File cp : classpath) readableOutput.append("\n\t").append(cp.getAbsolutePath());

        readableOutput.append("\n\noutput folder: ").append(classesOutput.toString());

        readableOutput.append("\n\njavac options:");
        for (Object ja : javacArgs) readableOutput.append("\n\t").append(ja);

        readableOutput.append("\n");
        log.debug(readableOutput.toString());
    }

    private static void execute(List<String> javacArgs, Charset encoding, Iterable<File> sourceFiles) {
        // The null diagnostic listener and locale select the compiler defaults, and encoding sets
        // how the source files are decoded.
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, encoding);
        Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(sourceFiles);

        boolean success;

        try {
            // A null Writer sends extra compiler output to System.err, and the null file manager
            // and diagnostic listener make the task use the compiler's defaults.
            success = compiler.getTask(null, null, null, javacArgs, null, compilationUnits).call();
            if (!success) {
                throw new BuildFailure();
            }
        } catch (RuntimeException rte) {
            log.debug("Compilation failed", rte);
            // The cause is logged at debug level and kept inside the BuildFailure for the caller.
            throw new BuildFailure(rte);
        } finally {
            try {
                // Closing happens in finally, and a close failure is only logged, so it never
                // replaces the compile result or exception.
                fileManager.close();
            } catch (IOException e) {
                log.debug("Could not close the file manager", e);
            }
        }
    }
}
