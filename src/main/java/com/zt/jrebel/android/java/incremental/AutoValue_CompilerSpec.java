/*
 * Holds one immutable set of compiler settings and derived work paths, giving each value a field,
 * a read-only accessor, value-based equality and a readable dump. Instances come from
 * CompilerSpec.create, which computes the last nine paths from the two output locations and then
 * passes all nineteen values here. The constructor rejects null for every reference argument
 * except sourceEncoding, so the accessors, equals and hashCode can use those fields without
 * checks. equals and hashCode read the same fields with the same null handling for sourceEncoding,
 * so equal specs always share a hash code and a spec can serve as a hash key.
 */
package com.zt.jrebel.android.java.incremental;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Fields are assigned once in the constructor and never changed, but the sets are kept as the
 * references passed in, so a caller that later changes one of them changes this spec's view and
 * its hash code too.
 */
final class AutoValue_CompilerSpec extends CompilerSpec {
    private final String jrebelVersion;
    private final Set<File> bootClasspath;
    private final Set<File> nonReloadableClasspath;
    private final Set<ProcessorPathItem> processorPath;
    private final File outputFolder;
    private final File realProcOutput;
    private final Set<AnnotationProcessorType> processors;
    private final boolean ignoreRclassApi;
    /**
     * Compared by plain string equality like any other field, so two specs whose hash strings
     * differ are unequal even when every path matches.
     */
    private final String processorArgumentsHash;
    /**
     * The only reference field allowed to be null; equals, hashCode and toString each handle that
     * case.
     */
    private final String sourceEncoding;
    /**
     * This field and the ones after it hold paths that CompilerSpec.create derives from
     * outputFolder and realProcOutput instead of taking them from its own caller.
     */
    private final File compileMarkerFile;
    private final File protoFile;
    private final File protoMetaFile;
    private final File classesRestoreDir;
    private final File secondaryOutputDir;
    private final File wipedFilesDir;
    private final File procOutput;
    private final File procTmp;
    private final File restoreTmp;

    /**
     * Takes every value by position in field order; many neighbouring parameters share the type
     * File, so two swapped arguments still compile, and callers must keep the order used by
     * CompilerSpec.create.
     */
    AutoValue_CompilerSpec(
            String jrebelVersion,
            Set<File> bootClasspath,
            Set<File> nonReloadableClasspath,
            Set<ProcessorPathItem> processorPath,
            File outputFolder,
            File realProcOutput,
            Set<AnnotationProcessorType> processors,
            boolean ignoreRclassApi,
            String processorArgumentsHash,
            @Nullable String sourceEncoding,
            File compileMarkerFile,
            File protoFile,
            File protoMetaFile,
            File classesRestoreDir,
            File secondaryOutputDir,
            File wipedFilesDir,
            File procOutput,
            File procTmp,
            File restoreTmp) {
        // Each reference argument is checked before it is stored, so a null throws
        // NullPointerException naming that parameter and no half-filled instance is ever returned.
        if (jrebelVersion == null) {
            throw new NullPointerException("Null jrebelVersion");
        }
        this.jrebelVersion = jrebelVersion;
        if (bootClasspath == null) {
            throw new NullPointerException("Null bootClasspath");
        }
        this.bootClasspath = bootClasspath;
        if (nonReloadableClasspath == null) {
            throw new NullPointerException("Null nonReloadableClasspath");
        }
        this.nonReloadableClasspath = nonReloadableClasspath;
        if (processorPath == null) {
            throw new NullPointerException("Null processorPath");
        }
        this.processorPath = processorPath;
        if (outputFolder == null) {
            throw new NullPointerException("Null outputFolder");
        }
        this.outputFolder = outputFolder;
        if (realProcOutput == null) {
            throw new NullPointerException("Null realProcOutput");
        }
        this.realProcOutput = realProcOutput;
        if (processors == null) {
            throw new NullPointerException("Null processors");
        }
        this.processors = processors;
        // A primitive boolean cannot be null, so it is stored without a check.
        this.ignoreRclassApi = ignoreRclassApi;
        if (processorArgumentsHash == null) {
            throw new NullPointerException("Null processorArgumentsHash");
        }
        this.processorArgumentsHash = processorArgumentsHash;
        // Stored without a null check to match the @Nullable parameter; CompilerInput turns a null
        // here into a null Charset.
        this.sourceEncoding = sourceEncoding;
        if (compileMarkerFile == null) {
            throw new NullPointerException("Null compileMarkerFile");
        }
        this.compileMarkerFile = compileMarkerFile;
        if (protoFile == null) {
            throw new NullPointerException("Null protoFile");
        }
        this.protoFile = protoFile;
        if (protoMetaFile == null) {
            throw new NullPointerException("Null protoMetaFile");
        }
        this.protoMetaFile = protoMetaFile;
        if (classesRestoreDir == null) {
            throw new NullPointerException("Null classesRestoreDir");
        }
        this.classesRestoreDir = classesRestoreDir;
        if (secondaryOutputDir == null) {
            throw new NullPointerException("Null secondaryOutputDir");
        }
        this.secondaryOutputDir = secondaryOutputDir;
        if (wipedFilesDir == null) {
            throw new NullPointerException("Null wipedFilesDir");
        }
        this.wipedFilesDir = wipedFilesDir;
        if (procOutput == null) {
            throw new NullPointerException("Null procOutput");
        }
        this.procOutput = procOutput;
        if (procTmp == null) {
            throw new NullPointerException("Null procTmp");
        }
        this.procTmp = procTmp;
        if (restoreTmp == null) {
            throw new NullPointerException("Null restoreTmp");
        }
        this.restoreTmp = restoreTmp;
    }

    @Override
    String jrebelVersion() {
        return jrebelVersion;
    }

    @Override
     Set<File> bootClasspath() {
        return bootClasspath;
    }

    @Override
     Set<File> nonReloadableClasspath() {
        return nonReloadableClasspath;
    }

    @Override
     Set<ProcessorPathItem> processorPath() {
        return processorPath;
    }

    @Override
     File outputFolder() {
        return outputFolder;
    }

    @Override
     File realProcOutput() {
        return realProcOutput;
    }

    @Override
     Set<AnnotationProcessorType> processors() {
        return processors;
    }

    @Override
     boolean ignoreRclassApi() {
        return ignoreRclassApi;
    }

    @Override
     String processorArgumentsHash() {
        return processorArgumentsHash;
    }

    /**
     * Unlike every other accessor of this class, this one may return null.
     */
    @Nullable
    @Override
     String sourceEncoding() {
        return sourceEncoding;
    }

    @Override
     File compileMarkerFile() {
        return compileMarkerFile;
    }

    @Override
     File protoFile() {
        return protoFile;
    }

    @Override
     File protoMetaFile() {
        return protoMetaFile;
    }

    @Override
     File classesRestoreDir() {
        return classesRestoreDir;
    }

    @Override
     File secondaryOutputDir() {
        return secondaryOutputDir;
    }

    @Override
     File wipedFilesDir() {
        return wipedFilesDir;
    }

    @Override
     File procOutput() {
        return procOutput;
    }

    @Override
     File procTmp() {
        return procTmp;
    }

    @Override
     File restoreTmp() {
        return restoreTmp;
    }

    /**
     * Prints all nineteen fields in declaration order; sets and files print through their own
     * toString, and a null sourceEncoding prints as the text null.
     */
    @Override
    public String toString() {
        return "CompilerSpec{"
        + "jrebelVersion=" + jrebelVersion + ", "
        + "bootClasspath=" + bootClasspath + ", "
        + "nonReloadableClasspath=" + nonReloadableClasspath + ", "
        + "processorPath=" + processorPath + ", "
        + "outputFolder=" + outputFolder + ", "
        + "realProcOutput=" + realProcOutput + ", "
        + "processors=" + processors + ", "
        + "ignoreRclassApi=" + ignoreRclassApi + ", "
        + "processorArgumentsHash=" + processorArgumentsHash + ", "
        + "sourceEncoding=" + sourceEncoding + ", "
        + "compileMarkerFile=" + compileMarkerFile + ", "
        + "protoFile=" + protoFile + ", "
        + "protoMetaFile=" + protoMetaFile + ", "
        + "classesRestoreDir=" + classesRestoreDir + ", "
        + "secondaryOutputDir=" + secondaryOutputDir + ", "
        + "wipedFilesDir=" + wipedFilesDir + ", "
        + "procOutput=" + procOutput + ", "
        + "procTmp=" + procTmp + ", "
        + "restoreTmp=" + restoreTmp
        + "}";
    }

    /**
     * Accepts any CompilerSpec, not only this class, and reads the other side through its
     * accessors, so another subclass holding the same values compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) reaches the final return false without a
        // separate check.
        if (o instanceof CompilerSpec) {
            CompilerSpec that = (CompilerSpec) o;
            // Fields are compared in declaration order and && stops at the first mismatch;
            // ignoreRclassApi uses == and sourceEncoding takes the null-aware branch, where two
            // nulls count as equal.
            return (this.jrebelVersion.equals(that.jrebelVersion()))
                    && (this.bootClasspath.equals(that.bootClasspath()))
                    && (this.nonReloadableClasspath.equals(that.nonReloadableClasspath()))
                    && (this.processorPath.equals(that.processorPath()))
                    && (this.outputFolder.equals(that.outputFolder()))
                    && (this.realProcOutput.equals(that.realProcOutput()))
                    && (this.processors.equals(that.processors()))
                    && (this.ignoreRclassApi == that.ignoreRclassApi())
                    && (this.processorArgumentsHash.equals(that.processorArgumentsHash()))
                    && ((this.sourceEncoding == null) ? (that.sourceEncoding() == null) : this.sourceEncoding.equals(that.sourceEncoding()))
                    && (this.compileMarkerFile.equals(that.compileMarkerFile()))
                    && (this.protoFile.equals(that.protoFile()))
                    && (this.protoMetaFile.equals(that.protoMetaFile()))
                    && (this.classesRestoreDir.equals(that.classesRestoreDir()))
                    && (this.secondaryOutputDir.equals(that.secondaryOutputDir()))
                    && (this.wipedFilesDir.equals(that.wipedFilesDir()))
                    && (this.procOutput.equals(that.procOutput()))
                    && (this.procTmp.equals(that.procTmp()))
                    && (this.restoreTmp.equals(that.restoreTmp()));
        }
        return false;
    }

    /**
     * Folds each field into h in the same order as equals, multiplying before every XOR so equal
     * values placed in different fields still change the result; int overflow just wraps, which
     * does no harm to a hash.
     */
    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.jrebelVersion.hashCode();
        h *= 1000003;
        h ^= this.bootClasspath.hashCode();
        h *= 1000003;
        h ^= this.nonReloadableClasspath.hashCode();
        h *= 1000003;
        h ^= this.processorPath.hashCode();
        h *= 1000003;
        h ^= this.outputFolder.hashCode();
        h *= 1000003;
        h ^= this.realProcOutput.hashCode();
        h *= 1000003;
        h ^= this.processors.hashCode();
        h *= 1000003;
        // Uses 1231 for true and 1237 for false, the same values Boolean.hashCode returns.
        h ^= this.ignoreRclassApi ? 1231 : 1237;
        h *= 1000003;
        h ^= this.processorArgumentsHash.hashCode();
        h *= 1000003;
        // A null encoding contributes 0, which keeps the hash consistent with equals treating two
        // nulls as equal.
        h ^= (this.sourceEncoding == null) ? 0 : this.sourceEncoding.hashCode();
        h *= 1000003;
        h ^= this.compileMarkerFile.hashCode();
        h *= 1000003;
        h ^= this.protoFile.hashCode();
        h *= 1000003;
        h ^= this.protoMetaFile.hashCode();
        h *= 1000003;
        h ^= this.classesRestoreDir.hashCode();
        h *= 1000003;
        h ^= this.secondaryOutputDir.hashCode();
        h *= 1000003;
        h ^= this.wipedFilesDir.hashCode();
        h *= 1000003;
        h ^= this.procOutput.hashCode();
        h *= 1000003;
        h ^= this.procTmp.hashCode();
        h *= 1000003;
        h ^= this.restoreTmp.hashCode();
        return h;
    }
}
