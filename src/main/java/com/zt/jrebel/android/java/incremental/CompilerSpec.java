/*
 * Declares the accessors of a compile configuration and builds instances through create, which
 * derives nine work paths from the output folder and the real processor output before handing all
 * values to AutoValue_CompilerSpec. hasUnsupportedProcessors checks the configured processor
 * types.
 */
package com.zt.jrebel.android.java.incremental;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

abstract class CompilerSpec {
    abstract String jrebelVersion();
    abstract Set<File> bootClasspath();
    abstract Set<File> nonReloadableClasspath();
    abstract Set<ProcessorPathItem> processorPath();
    abstract File outputFolder();
    abstract File realProcOutput();
    abstract Set<AnnotationProcessorType> processors();
    abstract boolean ignoreRclassApi();
    abstract String processorArgumentsHash();
    @Nullable abstract String sourceEncoding();
    abstract File compileMarkerFile();
    abstract File protoFile();
    abstract File protoMetaFile();
    abstract File classesRestoreDir();
    abstract File secondaryOutputDir();
    abstract File wipedFilesDir();
    abstract File procOutput();
    abstract File procTmp();
    abstract File restoreTmp();

    /**
     * outputFolder and realProcOutput must each have a parent directory, since getParent returns
     * null otherwise and the following resolve throws NullPointerException; encoding may be null.
     */
    public static CompilerSpec create(
            String jrebelVersion,
            Set<File> bootCp,
            Set<File> nonReloadableCp,
            Set<ProcessorPathItem> processorCp,
            File outputFolder,
            File realProcOutput,
            Set<AnnotationProcessorType> processors,
            boolean ignoreRclassApi,
            String processorArgumentsHash,
            String encoding) {
        // Example: outputFolder /b/classes gives tmp /b/.jrebel/classes, so the marker file is
        // /b/.jrebel/classes/compiler.data; output folders with different names under one parent
        // get separate directories.
        Path tmp = outputFolder.toPath().getParent().resolve(".jrebel").resolve(outputFolder.toPath().getFileName());
        File compileMarkerFile = tmp.resolve("compiler.data").toFile();
        File protoFile = tmp.resolve("jrebel.compiler.data").toFile();
        File protoMetaFile = tmp.resolve("jrebel.compiler.meta").toFile();
        File classesRestoreDir = tmp.resolve("_jr_restore").toFile();
        File secondaryOutputDir = tmp.resolve("_jr_secondary").toFile();
        File wipedFilesDir = tmp.resolve("_jr_wiped").toFile();
        // Siblings named by suffixing the last path element: realProcOutput /b/gen/apt gives
        // /b/gen/apt.jrebelapt here, and the next two lines give apt.jrebeltmp and
        // apt.jrebelRestoreTmp in the same directory.
        File procOutput = realProcOutput.toPath().getParent().resolve(realProcOutput.toPath().getFileName() + ".jrebelapt").toFile();
        File procTmp = realProcOutput.toPath().getParent().resolve(realProcOutput.toPath().getFileName() + ".jrebeltmp").toFile();
        File restoreTmp = realProcOutput.toPath().getParent().resolve(realProcOutput.toPath().getFileName() + ".jrebelRestoreTmp").toFile();
        return new AutoValue_CompilerSpec(
                jrebelVersion,
                bootCp,
                nonReloadableCp,
                processorCp,
                outputFolder,
                realProcOutput,
                processors,
                ignoreRclassApi,
                processorArgumentsHash,
                encoding,
                compileMarkerFile,
                protoFile,
                protoMetaFile,
                classesRestoreDir,
                secondaryOutputDir,
                wipedFilesDir,
                procOutput,
                procTmp,
                restoreTmp);
    }

    /**
     * Returns true at the first type that reports itself unsupported; an empty set returns false.
     */
    boolean hasUnsupportedProcessors() {
        for (AnnotationProcessorType processorType : processors()) {
            if (!processorType.isSupported()) {
                return true;
            }
        }
        return false;
    }
}
