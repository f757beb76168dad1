/*
 * Bundles one compile request: the fixed CompilerSpec plus per-run values such as source files,
 * reloadable classpath, javac options and processor arguments. The constructor precomputes the
 * full classpath and the source Charset once; the path getters forward to the spec, so those
 * locations all come from CompilerSpec.create.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CompilerInput {

    private final CompilerSpec spec;

    private final Set<File> sourceFiles;
    private final List<File> classPath;
    private final List<String> javacOptions;
    private final Set<File> reloadableClassPath;
    private final Map<String, String> processorArguments;
    private final Charset sourceEncoding;
    private final boolean traceLogging;
    private final boolean syncSerialization;
    private final boolean usesKotlin;

    /**
     * Public and static, so other classes may log through it.
     */
    public static final Logger log = LoggerFactory.getLogger(CompilerInput.class);

    /**
     * spec and reloadableClassPath must not be null, because the constructor reads from both;
     * every other argument is stored as given without checks.
     */
    public CompilerInput(
            CompilerSpec spec,
            Set<File> sourceFiles,
            Set<File> reloadableClassPath,
            List<String> javacOptions,
            Map<String, String> processorArguments,
            boolean traceLogging,
            boolean syncSerialization,
            boolean usesKotlin) {
        this.spec = spec;
        this.sourceFiles = sourceFiles;
        this.reloadableClassPath = reloadableClassPath;
        // Reloadable entries come first, then non-reloadable ones, each in its set's iteration
        // order; example: reloadable {a.jar} and non-reloadable {android.jar} give [a.jar,
        // android.jar], and a file in both sets appears twice.
        List<File> cp = new ArrayList<>();
        cp.addAll(reloadableClassPath);
        cp.addAll(spec.nonReloadableClasspath());
        classPath = cp;
        // A null encoding name stays null; an unknown or illegal name makes Charset.forName throw
        // here, so a bad encoding fails when the input is built rather than later during
        // compilation.
        sourceEncoding = spec.sourceEncoding() == null
                ? null
                : Charset.forName(spec.sourceEncoding());
        this.javacOptions = javacOptions;
        this.processorArguments = processorArguments;
        this.traceLogging = traceLogging;
        this.syncSerialization = syncSerialization;
        this.usesKotlin = usesKotlin;
    }

    String getJrebelVersion() {
        return spec.jrebelVersion();
    }

    Set<File> getSourceFiles() {
        return sourceFiles;
    }

    public Set<File> getBootClasspath() {
        return spec.bootClasspath();
    }

    List<File> getClassPath() {
        return classPath;
    }

    File getClassesOutput() {
        return spec.outputFolder();
    }

    File getProcOutput() {
        return spec.procOutput();
    }

    File getRealProcOutput() { return spec.realProcOutput(); }

    File getTmpProc() {
        return spec.procTmp();
    }

    File getRestoreProc() {
        return spec.restoreTmp();
    }

    List<String> getJavacOptions() {
        return javacOptions;
    }

    Set<File> getReloadableClassPath() {
        return reloadableClassPath;
    }

    Set<AnnotationProcessorType> getAnnotationProcessors() {
        return spec.processors();
    }

    boolean isTraceLogging() {
        return traceLogging;
    }

    boolean usesKotlin() {
        return usesKotlin;
    }

    File getCompileMarkerFile() {
        return spec.compileMarkerFile();
    }

    File getProtoMetaFile() {
        return spec.protoMetaFile();
    }

    File getProtoFile() {
        return spec.protoFile();
    }

    File getClassesRestoreDir() {
        return spec.classesRestoreDir();
    }

    File getSecondaryOutputDir() {
        return spec.secondaryOutputDir();
    }

    File getWipedFilesDir() {
        return spec.wipedFilesDir();
    }

    Charset getSourceEncoding() {
        return sourceEncoding;
    }

    boolean ignoreRClassAPI() {
        return spec.ignoreRclassApi();
    }

    Map<String, String> getProcessorArguments() {
        return processorArguments;
    }

    CompilerSpec getSpec() {
        return spec;
    }

    public boolean shouldSyncSerialization() {
        return syncSerialization;
    }
}
