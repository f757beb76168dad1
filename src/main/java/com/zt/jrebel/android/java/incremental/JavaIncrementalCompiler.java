/*
 * Drives incremental Java compilation: each compile call either rebuilds everything or recompiles
 * only the sources hit by changed files, deleted files, changed generated sources and
 * plugin-reported dependants. State lives in fingerprint sets for jars, class files and sources, a
 * ParserCache of class and source relations, and a set of plugins. Each build works on transient
 * copies that are copied back only on success, while failures roll back plugins, WipeUtil and the
 * proc output. Javac runs in three modes: a full build with processing, a processor-only run
 * limited to activated processors, and plain recompiles. After each build the state is handed to
 * Serialization so a later process can resume.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.ast.AstUtils;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.javaparser.JavaParserConstructorInfo;
import com.zt.jrebel.android.java.incremental.info.javaparser.JavaParserFieldInfo;
import com.zt.jrebel.android.java.incremental.info.javaparser.JavaParserMethodInfo;
import com.zt.jrebel.android.java.incremental.info.javaparser.JavaSourceInfoCollector;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationProcessorPlugin;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.IncrementalCompilerPlugin;
import com.zt.jrebel.android.java.incremental.plugins.Plugin;
import com.zt.jrebel.android.java.incremental.plugins.PluginAdapter;
import com.zt.jrebel.android.java.incremental.plugins.PluginMultiVisitor;
import com.zt.jrebel.android.java.incremental.plugins.PrimaryVisitor;
import com.zt.jrebel.android.java.incremental.plugins.WipeUtil;
import com.zt.jrebel.android.java.incremental.plugins.activityrouter.ActivityRouterPlugin;
import com.zt.jrebel.android.java.incremental.plugins.androidannotations.AndroidAnnotationsPlugin;
import com.zt.jrebel.android.java.incremental.plugins.antlr4.Antlr4Plugin;
import com.zt.jrebel.android.java.incremental.plugins.autofactory.AutoFactoryPlugin;
import com.zt.jrebel.android.java.incremental.plugins.autoservice.AutoServicePlugin;
import com.zt.jrebel.android.java.incremental.plugins.autovalue.AutoValuePlugin;
import com.zt.jrebel.android.java.incremental.plugins.butterknife.ButterknifePlugin;
import com.zt.jrebel.android.java.incremental.plugins.dagger1.Dagger1Plugin;
import com.zt.jrebel.android.java.incremental.plugins.dagger2.Dagger2Plugin;
import com.zt.jrebel.android.java.incremental.plugins.dart.DartPlugin;
import com.zt.jrebel.android.java.incremental.plugins.databinding.DataBindingPlugin;
import com.zt.jrebel.android.java.incremental.plugins.dbflow.DBFlowPlugin;
import com.zt.jrebel.android.java.incremental.plugins.deeplink.DeepLinkPlugin;
import com.zt.jrebel.android.java.incremental.plugins.dependency.DependencyPlugin;
import com.zt.jrebel.android.java.incremental.plugins.epoxy.EpoxyPlugin;
import com.zt.jrebel.android.java.incremental.plugins.eventbus.EventbusPlugin;
import com.zt.jrebel.android.java.incremental.plugins.fields.ConstantsPlugin;
import com.zt.jrebel.android.java.incremental.plugins.fragmentargs.FragmentArgsPlugin;
import com.zt.jrebel.android.java.incremental.plugins.henson.HensonPlugin;
import com.zt.jrebel.android.java.incremental.plugins.icepick.IcepickPlugin;
import com.zt.jrebel.android.java.incremental.plugins.inject.InjectPlugin;
import com.zt.jrebel.android.java.incremental.plugins.logansquare.LoganSquarePlugin;
import com.zt.jrebel.android.java.incremental.plugins.mpermissions.MPermissionsPlugin;
import com.zt.jrebel.android.java.incremental.plugins.parceler.ParcelerPlugin;
import com.zt.jrebel.android.java.incremental.plugins.permissions.PermissionsPlugin;
import com.zt.jrebel.android.java.incremental.plugins.realm.RealmPlugin;
import com.zt.jrebel.android.java.incremental.plugins.requery.RequeryPlugin;
import com.zt.jrebel.android.java.incremental.plugins.roboguice.RoboGuicePlugin;
import com.zt.jrebel.android.java.incremental.plugins.storiosqllite.StorIOSQLLitePlugin;
import com.zt.jrebel.android.java.incremental.tools.BuildFailure;
import com.zt.jrebel.android.java.incremental.tools.CompilationFailedException;
import com.zt.jrebel.android.java.incremental.tools.Javac;
import com.zt.jrebel.java.incremental.IncrementalData;
import com.zt.jrebel.java.incremental.PluginData;
import com.zt.jrebel.java.incremental.StringPair;
import com.zt.shaded.com.github.javaparser.JavaParser;
import com.zt.shaded.com.github.javaparser.ParseException;
import com.zt.shaded.okio.ByteString;
import com.zt.shaded.org.apache.commons.io.FileUtils;
import com.zt.shaded.org.apache.commons.io.IOUtils;
import com.zt.shaded.org.objectweb.asm.ClassReader;
import com.zt.shaded.org.objectweb.asm.ClassVisitor;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds all incremental state for one output location. compile is synchronized, so builds on one
 * instance never overlap, and toWire takes the same lock.
 */
public class JavaIncrementalCompiler {

    /**
     * Identity hash of the class object, logged at construction and at every compile so log lines
     * can be matched to the loaded copy of this class; identity hashes are not guaranteed unique,
     * so it only tells copies apart in practice.
     */
    private static final long UNIQUE_ID = System.identityHashCode(JavaIncrementalCompiler.class);

    /**
     * Single worker thread: queued state writes run one at a time in submission order, off the
     * build thread unless the input asks for synchronous serialization. It is static, so all
     * instances share this one queue.
     */
    private static final ExecutorService serializationExecutor = Executors.newSingleThreadExecutor();

    private static final Logger log = LoggerFactory.getLogger(JavaIncrementalCompiler.class);

    /**
     * Starts null and is created by setupForFreshCompilation or setupFromWireData; compileInitial
     * sets it back to null on failure, which makes the finally block in compile skip writing state
     * for that build.
     */
    private ParserCache cache;
    /**
     * Every plugin, in creation order; commit, rollBack, setupTransaction and initialPostProcess
     * are sent to this list. ConstantsPlugin and DependencyPlugin are always in it, and each
     * annotation-processor plugin is added here as well as to prePlugins.
     */
    private final List<Plugin> plugins = new ArrayList<>();
    /**
     * Annotation-processor plugins, one per enabled processor type with a case in initPlugins;
     * they see changed sources before javac runs, decide whether a processor run is needed and are
     * serialized under their type name.
     */
    private final List<AnnotationProcessorPlugin> prePlugins = new ArrayList<>();
    /**
     * Plugins that get bytecode visitors on parsed class files and report classes to recompile
     * after javac; ConstantsPlugin and DependencyPlugin are the only members, serialized under
     * their getId values.
     */
    private final List<IncrementalCompilerPlugin> postPlugins = new ArrayList<>();
    /**
     * Plugins whose source visitors run over changed non-generated sources after compilation; only
     * ConstantsPlugin is added here.
     */
    private final List<IncrementalCompilerPlugin> postSourcePlugins = new ArrayList<>();
    /**
     * Fingerprints of classpath jars; doParse records every existing non-system jar, jarsChanged
     * compares the non-reloadable ones against it and incrementallyParseBytecode compares the
     * reloadable ones.
     */
    private FileChangeHandler jarFingerPrints;
    /**
     * Committed fingerprints of class files parsed from classpath directories; compile copies it
     * into reloadClassFingerPrints before an incremental build and copies the result back only
     * after the build succeeds.
     */
    private FileChangeHandler classFingerPrints;

    /**
     * Working copy of classFingerPrints for the running build, not serialized.
     * parseBytecodeInitial and parseBytecodeIfChanged update it, and
     * DependencyPlugin.restoreOnBuildFailure receives it when a build fails.
     */
    private transient FileChangeHandler reloadClassFingerPrints = new FileChangeHandler();

    // class fingerPrints for alien class files
    private FileChangeHandler previousClassFingerPrints;

    /**
     * Working copy of previousClassFingerPrints, describing files in the classes output.
     * addSourcesForAlienModifications compares the output directory against it to find class files
     * changed or removed by something other than this compiler, and
     * DependencyPlugin.commitOnSuccess receives it at the end of a build.
     */
    private transient FileChangeHandler alienClassFingerPrints = new FileChangeHandler();

    /**
     * Committed source fingerprints, with the same copy-in and copy-back pattern as
     * classFingerPrints.
     */
    private FileChangeHandler srcFingerPrints;

    /**
     * Working copy of srcFingerPrints: sources are added when visited after compilation and
     * removed when found deleted, so a failed build leaves the committed set untouched.
     */
    private transient FileChangeHandler reloadSrcFingerPrints = new FileChangeHandler();

    /**
     * Input of the current build, read outside compile's parameter by restoreProcOutput,
     * getJavacOptsWithFilteredProcPath and toWire; volatile because toWire may run on the
     * serialization thread.
     */
    private transient volatile CompilerInput input;

    /**
     * Input of the last build that reached the commit steps; null after a fresh setup and after
     * deserialization, since the field is transient. Its classpath is the baseline for
     * Classpaths.normalize, and its processor list and arguments are compared in
     * shouldResetCompilation.
     */
    private transient volatile CompilerInput previousInput;

    /**
     * Absolute paths of non-reloadable jars seen in committed builds; a path here that is no
     * longer on the classpath counts as a removed jar and forces a full rebuild. Only a fresh
     * setup clears it.
     */
    private final Set<String> previousNonReloadableJars = new HashSet<>();

    /**
     * Jar paths gathered by jarsChanged during the running build; merged into
     * previousNonReloadableJars on success and discarded on failure.
     */
    private final Set<String> previousNonReloadableJarsTransaction = new HashSet<>();

    /**
     * Time the last compile finished, passed to Serialization on read and write; Long.MIN_VALUE
     * stands for no build yet in this instance.
     */
    private transient volatile long previousTimestamp = Long.MIN_VALUE;

    /**
     * Absolute paths of every .java file under the proc output after the last successful build;
     * parseIncremental diffs the new listing against it to find generated sources that
     * disappeared.
     */
    private HashSet<String> procSources = new HashSet<>();

    /**
     * Copy of procSources taken at the start of an incremental build, so restoreProcOutput can put
     * the set back when the build fails.
     */
    private transient HashSet<String> restoreProcSources = new HashSet<>();

    /**
     * Always created by initPlugins or initPluginsFromWire; used to wipe class files of changed or
     * deleted sources, to read constant pools and to commit or restore class outputs.
     */
    private DependencyPlugin dependencyPlugin;

    /**
     * One result object per instance: cleared at the start of each compile and returned by
     * reference, so a caller holding the previous result sees it change.
     */
    private CompilerResultImpl result = new CompilerResultImpl();

    /**
     * Package-private, so only code in this package creates instances.
     */
    JavaIncrementalCompiler() {
        log.debug("Creating new incremental compiler with unique ID: {}", UNIQUE_ID);
    }

    /**
     * Runs one build. Order matters: prepare the wipe transaction and secondary output, choose a
     * full or incremental path, copy working fingerprints into the committed ones, write the
     * marker file, then commit plugins and WipeUtil. Any exception skips the copy-back and goes
     * through restoreOnBuildFailure; the finally block always records the timestamp and queues
     * serialization when a cache exists.
     */
    public synchronized CompilerResult compile(CompilerInput input) throws IOException {
        // The banner goes to standard output, not the logger, on every call.
        System.out.println("\nUsing JRebel for Android incremental Java compiler");
        this.input = input;
        this.result.clear();
        // The wiped-files directory starts empty and WipeUtil.begin opens a transaction in it,
        // which this build ends with WipeUtil.commit on success or WipeUtil.rollBack on failure.
        FileUtils.deleteDirectory(input.getWipedFilesDir());
        Files.createDirectories(input.getProcOutput().toPath());
        Files.createDirectories(input.getWipedFilesDir().toPath());
        WipeUtil.begin(input.getWipedFilesDir().toPath());
        try {
            log.debug("Using incremental compiler with unique ID: {}", UNIQUE_ID);

            // clean the secondary output before each recompile
            FileUtils.deleteDirectory(input.getSecondaryOutputDir());
            // createDirectory, unlike createDirectories, fails if the path exists; the delete just
            // before guarantees it does not, so every build starts with an empty secondary output.
            Files.createDirectory(input.getSecondaryOutputDir().toPath());

            // Skipped on the first build of an instance, including right after deserialization,
            // because previousInput is transient.
            if (previousInput != null) {
                // normalize the input classpath against the previous build's classpath
                Classpaths.normalize(input.getClassPath(), previousInput.getClassPath());
            }

            // shouldResetCompilation may load serialized state into this instance, so it must run
            // before the working copies below are taken from the committed sets.
            if (shouldResetCompilation(input)) {
                compileInitial(input);
            } else {
                // The working sets are fresh copies of the committed ones; everything the
                // incremental build changes lands in the copies, and the committed sets are
                // replaced from them only if parseIncremental returns normally.
                this.reloadSrcFingerPrints = new FileChangeHandler();
                if (this.srcFingerPrints != null) {
                    this.reloadSrcFingerPrints.addAll(this.srcFingerPrints.getFingerPrintMap());
                }

                this.reloadClassFingerPrints = new FileChangeHandler();
                if (this.classFingerPrints != null) {
                    this.reloadClassFingerPrints.addAll(this.classFingerPrints.getFingerPrintMap());
                }

                this.alienClassFingerPrints = new FileChangeHandler();
                if (this.previousClassFingerPrints != null) {
                    this.alienClassFingerPrints.addAll(this.previousClassFingerPrints.getFingerPrintMap());
                }

                // Snapshot of procSources for restoreProcOutput, in case parseIncremental fails
                // after reassigning procSources.
                this.restoreProcSources.clear();
                this.restoreProcSources.addAll(this.procSources);
                parseIncremental(input);
            }

            // Reached only on success: the committed sets become copies of the working sets. On
            // the full path the working sets are the ones setupForFreshCompilation created and
            // parseInitial filled.
            this.srcFingerPrints = new FileChangeHandler();
            this.srcFingerPrints.addAll(this.reloadSrcFingerPrints.getFingerPrintMap());

            this.classFingerPrints = new FileChangeHandler();
            this.classFingerPrints.addAll(this.reloadClassFingerPrints.getFingerPrintMap());

            this.previousClassFingerPrints = new FileChangeHandler();
            this.previousClassFingerPrints.addAll(this.alienClassFingerPrints.getFingerPrintMap());

            // The snapshot is no longer needed once the build has succeeded.
            this.restoreProcSources.clear();

            this.previousInput = input;

            // Jar paths seen this build join the committed set; the set only grows here, so a jar
            // that leaves the classpath keeps its path until the next fresh setup clears the set.
            this.previousNonReloadableJars.addAll(this.previousNonReloadableJarsTransaction);
            this.previousNonReloadableJarsTransaction.clear();

            // Creates or truncates the empty marker file whose presence tells the next
            // shouldResetCompilation that a previous build's output exists; if it cannot be
            // written, the next build is simply a full one.
            OutputStream os = null;
            try {
                os = Files.newOutputStream(input.getCompileMarkerFile().toPath());
            } catch (Exception ex) {
                // this is not a fatal error
                log.debug("failed creating an empty cache file", ex);
            } finally {
                if (os != null) {
                    os.close();
                }
            }

            // Plugins and WipeUtil commit last, after all state above is in place.
            for (Plugin plugin : this.plugins) {
                plugin.commit();
            }

            WipeUtil.commit();
        } catch (BuildFailure bf) {
            log.debug("Javac compilation failed", bf);
            restoreOnBuildFailure();
            bf.rethrow();
        } catch (CompilationFailedException ex) {
            log.debug("Compilation failed", ex);
            restoreOnBuildFailure();
            throw new IllegalStateException("Compilation failed", ex);
        } catch (Throwable t) {
            log.debug("Unknown error during compilation", t);
            restoreOnBuildFailure();
            StackTraceElement[] trace = t.getStackTrace();
            StackTraceElement[] causeTrace = new StackTraceElement[0];
            if (t.getCause() != null) {
                causeTrace = t.getCause().getStackTrace();
            }
            StringBuilder traceBuilder = new StringBuilder(t.getClass().getName() + " ");
            traceBuilder.append(t.getMessage() == null ? "" : t.getMessage());
            traceBuilder.append("\n");
            for (StackTraceElement elem : trace) {
                traceBuilder.append("\tat ").append(elem.toString()).append("\n");
            }
            if (causeTrace.length != 0) {
                traceBuilder.append("caused by:\n");
                for (StackTraceElement elem : causeTrace) {
                    traceBuilder.append("\tat ").append(elem.toString()).append("\n");
                }
            }

            IllegalStateException illegalStateException = new IllegalStateException(traceBuilder.toString());
            illegalStateException.setStackTrace(new StackTraceElement[0]);
            throw illegalStateException;
        } finally {
            // Runs on success and failure alike: the timestamp is updated, the classes restore
            // directory is removed, and state is queued for writing whenever a cache exists. After
            // a failed full build the cache is null, so nothing is written and the next build
            // starts fresh.
            previousTimestamp = System.currentTimeMillis();
            FileUtils.deleteDirectory(input.getClassesRestoreDir());
            // Runnable::run executes the write on the calling thread before compile returns;
            // otherwise it is queued on the shared single-thread executor.
            Executor executor = input.shouldSyncSerialization() ? Runnable::run : serializationExecutor;
            if (cache != null) {
                Serialization.write(
                        executor,
                        input.getProtoMetaFile(),
                        input.getProtoFile(),
                        input.getJrebelVersion(),
                        previousTimestamp,
                        this);
            }
        }

        // Only reached on success; every failure path throws.
        return this.result;
    }

    /**
     * Full build. Serialized state is cleared first, so an interrupted full build cannot be
     * resumed from an older build's state. On any failure the files are cleared again and the
     * cache dropped, which stops the finally block in compile from writing and forces the next
     * build to start fresh.
     */
    private void compileInitial(CompilerInput input) throws IOException {
        try {
            Serialization.clear(
                    input.getProtoMetaFile(),
                    input.getProtoFile());

            setupForFreshCompilation(input);

            log.debug("Enabled plugins: {}", plugins);

            parseInitial(input);

            return;
        } catch (Throwable t) {
            log.debug("Initial compilation failed, clearing state");
            Serialization.clear(
                    input.getProtoMetaFile(),
                    input.getProtoFile());

            cache = null;

            throw t;
        }
    }

    /**
     * Rollback order: DependencyPlugin restores class output using the working class fingerprints,
     * then every plugin rolls back, pending jar paths are discarded, WipeUtil rolls its
     * transaction back and the proc output is reset from its snapshot.
     */
    private void restoreOnBuildFailure() {
        if (this.dependencyPlugin != null) {
            this.dependencyPlugin.restoreOnBuildFailure(this.reloadClassFingerPrints);
        }
        else {
            log.debug("could not restore on build failure due to dependency plugin being null");
        }
        for (Plugin plugin : this.plugins) {
            plugin.rollBack();
        }

        this.previousNonReloadableJarsTransaction.clear();
        WipeUtil.rollBack();
        restoreProcOutput();
    }

    /**
     * Replaces the proc output with the snapshot from takeProcOutputSnapshot and resets
     * procSources from restoreProcSources. An IOException here is only logged, so the original
     * build error is still the one reported. takeProcOutputSnapshot runs only on the incremental
     * path, so after a failed full build the proc output is filled from whatever the restore
     * directory already held.
     */
    private void restoreProcOutput() {
        try {
            FileUtils.cleanDirectory(input.getProcOutput());
            FileUtils.copyDirectory(input.getRestoreProc(), input.getProcOutput());
            this.procSources.clear();
            this.procSources.addAll(this.restoreProcSources);
        } catch (IOException e) {
            log.debug("failed to restore proc source files on build failure");
        }
    }

    /**
     * Returns true for a full rebuild. Checks run in order and stop at the first hit: missing
     * marker file, changed processor list versus the previous input, serialized data that does not
     * cover the enabled processors, no data and no in-memory cache, changed or removed
     * non-reloadable jars, and changed processor arguments that an enabled plugin cares about.
     * Side effects: readable serialized data replaces the in-memory state, and jarsChanged fills
     * the pending jar set.
     */
    private boolean shouldResetCompilation(CompilerInput input) throws IOException {
        if (!input.getCompileMarkerFile().exists()) {
            log.debug("Starting fresh compilation because we have no cache (clean?)");
            return true;
        }

        if (previousInput != null) {
            if (!previousInput.getAnnotationProcessors().equals(input.getAnnotationProcessors())) {
                log.debug("Starting fresh compilation because the list of annotation processors has changed");
                return true;
            }
        }

        long start = System.currentTimeMillis();
        // Serialization.read gets this instance's last timestamp; a null result means nothing is
        // loaded and any in-memory state is kept.
        IncrementalData data = Serialization.read(
                input.getProtoMetaFile(),
                input.getProtoFile(),
                input.getJrebelVersion(),
                previousTimestamp);
        log.debug("PROTO: Deserialization took {} ms, got data? {}", (System.currentTimeMillis() - start), data != null);
        // setupFromWireData runs whenever data was read, even if this instance already has state,
        // so disk state takes precedence; it returns false when a processor enabled now has no
        // stored plugin data.
        if (data != null && !setupFromWireData(input, data)) {
            log.debug("Starting fresh compilation because the list of annotation processors in the data has changed");
            return true;
        }

        // With no data on disk and no cache in memory there is nothing to build on.
        if (data == null && this.cache == null) {
            log.debug("Starting fresh compilation because we have no cache");
            return true;
        }

        // Evaluated after any loaded data has set jarFingerPrints and previousNonReloadableJars,
        // so the comparison is against the state just restored.
        if (jarsChanged(input)) {
            log.debug("Starting fresh compilation because non-reloadable jars have changed");
            return true;
        }

        // Previous arguments come from the in-memory previous input when there is one, otherwise
        // from the serialized pairs; with neither, every current argument counts as changed.
        Map<String, String> previousProcArgs = new HashMap<>();

        if (previousInput != null) {
            if (previousInput.getProcessorArguments() != null) {
                previousProcArgs.putAll(previousInput.getProcessorArguments());
            }
        } else if (data != null){
            // fall back to the serialized processor arguments
            for (StringPair procArgs : data.procArguments){
                previousProcArgs.put(procArgs.key, procArgs.value);
            }
        }

        List<String> changedProcessorArguments = changedProcessorArguments(input.getProcessorArguments(), previousProcArgs);

        // Changed arguments alone do not reset; only a plugin that asks for it through
        // recomileOnProcessorArgsChanges does, and the first such plugin ends the search.
        if (!changedProcessorArguments.isEmpty()) {
            for (AnnotationProcessorPlugin plugin : prePlugins) {
                if (plugin.recomileOnProcessorArgsChanges(changedProcessorArguments)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns keys whose value is new, different or gone. previousArgs loses every current key as
     * a side effect, which is why the caller passes a fresh map. Example: args {a=1, b=2} and
     * previousArgs {a=1, b=3, c=4}: a matches, b differs and is added, then c is left over and
     * added as removed, giving [b, c]. A current key whose previous value was null counts as
     * changed.
     */
    private List<String> changedProcessorArguments(Map<String, String> args, Map<String, String> previousArgs){
        List<String> result = new ArrayList<>();

        for (Map.Entry<String, String> entry : args.entrySet()){
            String oldValue = previousArgs.remove(entry.getKey());
            if (oldValue == null || !oldValue.equals(entry.getValue())){
                log.debug("found changed input processor arg {} -> {}", entry.getKey(), entry.getValue());
                result.add(entry.getKey());
            }
        }

        // also check what's been removed
        if (!previousArgs.isEmpty()){
            for (String key : previousArgs.keySet()){
                log.debug("found removed input processor arg {}", key);
                result.add(key);
            }
        }

        return result;
    }

    /**
     * Non-reloadable jars are the boot classpath plus the classpath minus the reloadable
     * classpath, skipping directories, paths not ending in ".jar" and rt.jar. Each is recorded in
     * the pending set and checked against jarFingerPrints; the loop never stops early, so all of
     * them are recorded. Example: previous {x.jar, y.jar} and current {x.jar unchanged, z.jar}:
     * y.jar stays in previousJars and the result is true.
     */
    private boolean jarsChanged(CompilerInput input) {
        // A copy, so crossing off current paths does not touch the committed set.
        Set<String> previousJars = this.previousNonReloadableJars != null ? new HashSet<>(this.previousNonReloadableJars) : new HashSet<>();
        Set<File> nonReloadableJars = new HashSet<>(input.getClassPath().size());
        nonReloadableJars.addAll(input.getBootClasspath());
        nonReloadableJars.addAll(input.getClassPath());
        nonReloadableJars.removeAll(input.getReloadableClassPath());
        boolean jarsChanged = false;

        for (File path : nonReloadableJars) {
            if (path.isDirectory() || !path.getAbsolutePath().endsWith(".jar") || isSystemLib(path)) {
                continue;
            }
            previousJars.remove(path.getAbsolutePath());
            this.previousNonReloadableJarsTransaction.add(path.getAbsolutePath());

            if (this.jarFingerPrints.fileChanged(path.toPath(), true)) {
                log.debug("Classpath entry {} has changed", path);
                jarsChanged |= true;
            }
        }

        // check for removed jars
        if (!previousJars.isEmpty()){
            log.debug("removed non-reloadable jar(s) {}", Arrays.toString(previousJars.toArray()));
        }
        // True if any jar changed or any previously seen jar is gone.
        return jarsChanged || !previousJars.isEmpty();
    }

    /**
     * Resets this instance for a full build: deletes the marker file and fails if it cannot,
     * empties the proc, real proc and classes outputs while keeping one kotlin-classes directory,
     * then replaces the cache, all fingerprint sets, procSources and every plugin list, and builds
     * the plugins again from the input's processors.
     */
    private void setupForFreshCompilation(CompilerInput input) {
        log.debug("setting up fresh incremental compiler instance for " + input.getClassesOutput());

        File compilerMarkerFile = input.getCompileMarkerFile();
        // The marker is deleted up front, so if this build fails the next shouldResetCompilation
        // finds no marker and starts fresh again; only a successful compile writes it back.
        if (compilerMarkerFile.exists()) {
            log.debug("Deleting stale compiler marker file at {}", compilerMarkerFile);
            FileUtils.deleteQuietly(compilerMarkerFile);
            if (compilerMarkerFile.exists()) {
                throw new IllegalStateException("Unable to delete the compiler cache file");
            }
        } else {
            log.debug("did not find compiler cache file " + compilerMarkerFile.getAbsolutePath());
        }


        // basic setup for a clean build
        File kotlinClasses = null;
        // The first existing classpath entry whose parent directory is named kotlin-classes is
        // remembered, because the classes output is about to be emptied and that entry's classes
        // are copied back into it afterwards.
        if (input.usesKotlin()) {
            for (File f : input.getClassPath()) {
                if (f.getParentFile().getName().equals("kotlin-classes") && f.exists()) {
                    log.debug("Keeping kotlin classes found in {}", f);
                    kotlinClasses = f;
                    break;
                }
            }
        }

        // cleanup of output folder, full rebuild
        if (input.getProcOutput().exists()) {
            // Cleaning failures here are only warned about; the build goes on with whatever files
            // remain.
            try {
                FileUtils.cleanDirectory(input.getProcOutput());
            } catch (IOException io) {
                log.warn("WARN: failed to clean proc output directory {}", input.getProcOutput());
            }
        }

        if (input.getRealProcOutput().exists()) {
            try {
                FileUtils.cleanDirectory(input.getRealProcOutput());
            } catch (IOException io) {
                log.warn("WARN: failed to clean real proc output directory {}", input.getRealProcOutput());
            }
        }

        if (input.getClassesOutput().exists()) {
            try {
                FileUtils.cleanDirectory(input.getClassesOutput());
            } catch (IOException io) {
                log.warn("WARN: failed to clean classes output directory {}", input.getClassesOutput());
            }
        }

        // The copy happens after the classes output was cleaned, so those classes sit in an
        // otherwise empty output.
        if (kotlinClasses != null) {
            try {
                FileUtils.copyDirectory(kotlinClasses, input.getClassesOutput());
            } catch (IOException io) {
                log.warn("WARN: failed to copy kotlin classes directory");
            }
        }

        // Plugins are created against the new cache, so initPlugins runs last.
        this.cache = new ParserCache(input.ignoreRClassAPI());
        this.srcFingerPrints = new FileChangeHandler();
        this.jarFingerPrints = new FileChangeHandler();
        this.classFingerPrints = new FileChangeHandler();
        this.reloadClassFingerPrints = new FileChangeHandler();
        this.reloadSrcFingerPrints = new FileChangeHandler();
        this.alienClassFingerPrints = new FileChangeHandler();
        this.previousClassFingerPrints = new FileChangeHandler();
        this.procSources = new HashSet<>();
        this.plugins.clear();
        this.postPlugins.clear();
        this.postSourcePlugins.clear();
        this.prePlugins.clear();
        // previousInput null and timestamp MIN_VALUE make the next build act as the first of this
        // instance for normalization and processor-list comparison.
        this.previousInput = null;
        this.previousTimestamp = Long.MIN_VALUE;
        this.previousNonReloadableJars.clear();
        initPlugins(this.cache, input.getAnnotationProcessors(), input);
    }

    /**
     * Rebuilds state from serialized data. procSources and previousNonReloadableJars are added to,
     * not replaced, so values already in memory stay beside the loaded ones. Returns
     * initPluginsFromWire's result: false means the data does not cover every enabled processor
     * and the caller resets.
     */
    private boolean setupFromWireData(CompilerInput input, IncrementalData data) throws IOException {
        this.cache = new ParserCache(data.cache, input.ignoreRClassAPI());
        this.srcFingerPrints = new FileChangeHandler(data.srcFingerPrints);
        this.jarFingerPrints = new FileChangeHandler(data.jarFingerPrints);
        this.classFingerPrints = new FileChangeHandler(data.classFingerPrints);
        this.previousClassFingerPrints = new FileChangeHandler(data.previousClassFingerPrints);
        this.previousNonReloadableJars.addAll(data.previousNonReloadableJars);
        this.procSources.addAll(data.procSources);
        this.plugins.clear();
        this.postPlugins.clear();
        this.postSourcePlugins.clear();
        this.prePlugins.clear();
        return initPluginsFromWire(this.cache, input, data.plugins);
    }

    /**
     * Returns null until a setup has run, and after a failed full build.
     */
    public ParserCache getCache() {
        return cache;
    }

    /**
     * ConstantsPlugin and DependencyPlugin are always created; each processor type with a case
     * below adds one plugin to both prePlugins and plugins, in the iteration order of the
     * processor set. A type without a case adds nothing.
     */
    private void initPlugins(ParserCache cache, Set<AnnotationProcessorType> processors, CompilerInput input) {
        ConstantsPlugin constantsPlugin = new ConstantsPlugin(cache);
        postSourcePlugins.add(constantsPlugin);
        postPlugins.add(constantsPlugin);
        plugins.add(constantsPlugin);
        dependencyPlugin = new DependencyPlugin(cache);
        postPlugins.add(dependencyPlugin);
        plugins.add(dependencyPlugin);
        for (AnnotationProcessorType type : processors) {
            switch (type) {
                case BUTTERKNIFE:
                    ButterknifePlugin bp = new ButterknifePlugin(cache);
                    prePlugins.add(bp);
                    plugins.add(bp);
                    break;

                case EPOXY:
                    EpoxyPlugin ep = new EpoxyPlugin(cache);
                    prePlugins.add(ep);
                    plugins.add(ep);
                    break;

                case PARCELER:
                    ParcelerPlugin pp = new ParcelerPlugin(cache);
                    prePlugins.add(pp);
                    plugins.add(pp);
                    break;

                case ICEPICK:
                    IcepickPlugin ip = new IcepickPlugin(cache);
                    prePlugins.add(ip);
                    plugins.add(ip);
                    break;

                case INJECT:
                    InjectPlugin injectPlugin = new InjectPlugin(cache);
                    prePlugins.add(injectPlugin);
                    plugins.add(injectPlugin);
                    break;

                case DAGGER2:
                    Dagger2Plugin dagger2Plugin = new Dagger2Plugin(cache);
                    prePlugins.add(dagger2Plugin);
                    plugins.add(dagger2Plugin);
                    break;

                case DAGGER1:
                    Dagger1Plugin dagger1Plugin = new Dagger1Plugin(cache);
                    prePlugins.add(dagger1Plugin);
                    plugins.add(dagger1Plugin);
                    break;

                case DEEPLINK:
                    DeepLinkPlugin deeplinkPlugin = new DeepLinkPlugin();
                    prePlugins.add(deeplinkPlugin);
                    plugins.add(deeplinkPlugin);
                    break;

                case EVENTBUS:
                    EventbusPlugin eventBusPlugin = new EventbusPlugin();
                    prePlugins.add(eventBusPlugin);
                    plugins.add(eventBusPlugin);
                    break;

                case AUTOVALUE:
                    AutoValuePlugin autoValuePlugin = new AutoValuePlugin();
                    prePlugins.add(autoValuePlugin);
                    plugins.add(autoValuePlugin);
                    break;

                case DART:
                    DartPlugin dartPlugin = new DartPlugin(cache);
                    prePlugins.add(dartPlugin);
                    plugins.add(dartPlugin);
                    break;

                case HENSON:
                    HensonPlugin hensonPlugin = new HensonPlugin();
                    prePlugins.add(hensonPlugin);
                    plugins.add(hensonPlugin);
                    break;

                case DATABINDING:
                    // DataBindingPlugin, AndroidAnnotationsPlugin and DBFlowPlugin also get the
                    // processor arguments, and DataBindingPlugin the proc output path.
                    DataBindingPlugin databindingPlugin = new DataBindingPlugin(cache, input.getProcessorArguments(), input.getProcOutput().toPath());
                    prePlugins.add(databindingPlugin);
                    plugins.add(databindingPlugin);
                    break;

                case REALM:
                    RealmPlugin realmPlugin = new RealmPlugin();
                    prePlugins.add(realmPlugin);
                    plugins.add(realmPlugin);
                    break;

                case ANDROID_ANNOTATIONS:
                    AndroidAnnotationsPlugin aaPlugin = new AndroidAnnotationsPlugin(cache, input.getProcessorArguments());
                    prePlugins.add(aaPlugin);
                    plugins.add(aaPlugin);
                    break;

                case AUTOSERVICE:
                    AutoServicePlugin autoServicePlugin = new AutoServicePlugin();
                    prePlugins.add(autoServicePlugin);
                    plugins.add(autoServicePlugin);
                    break;

                case DBFLOW:
                    DBFlowPlugin dbFlowPlugin = new DBFlowPlugin(cache, input.getProcessorArguments());
                    prePlugins.add(dbFlowPlugin);
                    plugins.add(dbFlowPlugin);
                    break;

                case ANTLR4:
                    Antlr4Plugin antlr4Plugin = new Antlr4Plugin();
                    prePlugins.add(antlr4Plugin);
                    plugins.add(antlr4Plugin);
                    break;

                case PERMISSIONS:
                    PermissionsPlugin permissionsPlugin = new PermissionsPlugin();
                    prePlugins.add(permissionsPlugin);
                    plugins.add(permissionsPlugin);
                    break;

                case AUTOFACTORY:
                    AutoFactoryPlugin autoFactoryPlugin = new AutoFactoryPlugin();
                    prePlugins.add(autoFactoryPlugin);
                    plugins.add(autoFactoryPlugin);
                    break;

                case STORIOSQLLITE:
                    StorIOSQLLitePlugin storIOSQLLitePlugin = new StorIOSQLLitePlugin();
                    prePlugins.add(storIOSQLLitePlugin);
                    plugins.add(storIOSQLLitePlugin);
                    break;

                case FRAGMENTARGS:
                    FragmentArgsPlugin fragmentArgsPlugin = new FragmentArgsPlugin();
                    prePlugins.add(fragmentArgsPlugin);
                    plugins.add(fragmentArgsPlugin);
                    break;

                case MPERMISSIONS:
                    MPermissionsPlugin mPermissionsPlugin = new MPermissionsPlugin();
                    prePlugins.add(mPermissionsPlugin);
                    plugins.add(mPermissionsPlugin);
                    break;

                case LOGANSQUARE:
                    LoganSquarePlugin loganSquarePlugin = new LoganSquarePlugin();
                    prePlugins.add(loganSquarePlugin);
                    plugins.add(loganSquarePlugin);
                    break;

                case REQUERY:
                    RequeryPlugin requeryPlugin = new RequeryPlugin();
                    prePlugins.add(requeryPlugin);
                    plugins.add(requeryPlugin);
                    break;

                case ROBOGUICE:
                    RoboGuicePlugin roboGuicePlugin = new RoboGuicePlugin();
                    prePlugins.add(roboGuicePlugin);
                    plugins.add(roboGuicePlugin);
                    break;

                case ACTIVITYROUTER:
                    ActivityRouterPlugin activityRouterPlugin = new ActivityRouterPlugin();
                    prePlugins.add(activityRouterPlugin);
                    plugins.add(activityRouterPlugin);
                    break;
            }
        }
    }

    /**
     * Plugin data is indexed by id, which toWire sets from getId for the two fixed plugins and
     * from the processor type's toString for the others. Each enabled type takes its entry out of
     * the map; if one is missing the method returns false at once with the lists half built, and
     * the full build that follows clears them in setupForFreshCompilation. Stored entries for
     * processors no longer enabled are ignored.
     */
    private boolean initPluginsFromWire(ParserCache cache, CompilerInput input, List<PluginData> pluginDatas) throws IOException {
        Map<String, PluginData> data = new HashMap<>();
        for (PluginData pluginData : pluginDatas) {
            data.put(pluginData.id, pluginData);
        }
        // The two fixed plugins go into the same lists as in initPlugins, so a restored instance
        // has the same shape as a fresh one.
        ConstantsPlugin constantsPlugin = new ConstantsPlugin(cache, data.remove(ConstantsPlugin.ID).data);
        plugins.add(constantsPlugin);
        postPlugins.add(constantsPlugin);
        postSourcePlugins.add(constantsPlugin);
        dependencyPlugin = new DependencyPlugin(cache, data.remove(DependencyPlugin.ID).data);
        postPlugins.add(dependencyPlugin);
        plugins.add(dependencyPlugin);

        for (AnnotationProcessorType type : input.getAnnotationProcessors()) {

            // As in initPlugins, a type without a case is passed over without any check.
            switch (type) {
                case BUTTERKNIFE:
                    PluginData butterknifeData = data.remove(type.toString());
                    if (butterknifeData == null) return false;
                    ButterknifePlugin bp = new ButterknifePlugin(cache, butterknifeData.data);
                    plugins.add(bp);
                    prePlugins.add(bp);
                    break;

                case EPOXY:
                    PluginData epoxyData = data.remove(type.toString());
                    if (epoxyData == null) return false;
                    EpoxyPlugin ep = new EpoxyPlugin(cache, epoxyData.data);
                    plugins.add(ep);
                    prePlugins.add(ep);
                    break;

                case PARCELER:
                    PluginData parcelerData = data.remove(type.toString());
                    if (parcelerData == null) return false;
                    ParcelerPlugin pp = ParcelerPlugin.deserialize(cache, parcelerData.data);
                    plugins.add(pp);
                    prePlugins.add(pp);
                    break;

                case ICEPICK:
                    PluginData icepickData = data.remove(type.toString());
                    if (icepickData == null) return false;
                    IcepickPlugin ip = new IcepickPlugin(cache, icepickData.data);
                    plugins.add(ip);
                    prePlugins.add(ip);
                    break;

                case INJECT:
                    PluginData injectData = data.remove(type.toString());
                    if (injectData == null) return false;
                    InjectPlugin injectPlugin = new InjectPlugin(cache, injectData.data);
                    plugins.add(injectPlugin);
                    prePlugins.add(injectPlugin);
                    break;

                case DAGGER2:
                    PluginData dagger2Data = data.remove(type.toString());
                    if (dagger2Data == null) return false;
                    Dagger2Plugin dagger2Plugin = Dagger2Plugin.deserialize(cache, dagger2Data.data);
                    plugins.add(dagger2Plugin);
                    prePlugins.add(dagger2Plugin);
                    break;

                case DAGGER1:
                    PluginData dagger1Data = data.remove(type.toString());
                    if (dagger1Data == null) return false;
                    Dagger1Plugin dagger1Plugin = Dagger1Plugin.deserialize(cache, dagger1Data.data);
                    plugins.add(dagger1Plugin);
                    prePlugins.add(dagger1Plugin);
                    break;

                case DEEPLINK:
                    PluginData deepLinkData = data.remove(type.toString());
                    if (deepLinkData == null) return false;
                    DeepLinkPlugin deeplinkPlugin = DeepLinkPlugin.deserialize(deepLinkData.data);
                    prePlugins.add(deeplinkPlugin);
                    plugins.add(deeplinkPlugin);
                    break;

                case EVENTBUS:
                    PluginData eventbusData = data.remove(type.toString());
                    if (eventbusData == null) return false;
                    EventbusPlugin eventbusPlugin = EventbusPlugin.deserialize(eventbusData.data);
                    prePlugins.add(eventbusPlugin);
                    plugins.add(eventbusPlugin);
                    break;

                case AUTOVALUE:
                    PluginData autoValueData = data.remove(type.toString());
                    if (autoValueData == null) return false;
                    AutoValuePlugin autoValuePlugin = new AutoValuePlugin(autoValueData.data);
                    prePlugins.add(autoValuePlugin);
                    plugins.add(autoValuePlugin);
                    break;

                case DART:
                    PluginData dartData = data.remove(type.toString());
                    if (dartData == null) return false;
                    DartPlugin dartPlugin = new DartPlugin(cache, dartData.data);
                    prePlugins.add(dartPlugin);
                    plugins.add(dartPlugin);
                    break;

                case HENSON:
                    PluginData hensonData = data.remove(type.toString());
                    if (hensonData == null) return false;
                    HensonPlugin hensonPlugin = new HensonPlugin(hensonData.data);
                    prePlugins.add(hensonPlugin);
                    plugins.add(hensonPlugin);
                    break;

                case DATABINDING:
                    PluginData databindingData = data.remove(type.toString());
                    if (databindingData == null) return false;
                    DataBindingPlugin dataBindingPlugin = new DataBindingPlugin(cache, input.getProcessorArguments(), databindingData.data, input.getProcOutput().toPath());
                    plugins.add(dataBindingPlugin);
                    prePlugins.add(dataBindingPlugin);
                    break;

                case REALM:
                    PluginData realmData = data.remove(type.toString());
                    if (realmData == null) return false;
                    RealmPlugin realmPlugin = new RealmPlugin(realmData.data);
                    plugins.add(realmPlugin);
                    prePlugins.add(realmPlugin);
                    break;

                case ANDROID_ANNOTATIONS:
                    PluginData aaData = data.remove(type.toString());
                    if (aaData == null) return false;
                    AndroidAnnotationsPlugin aaPlugin = AndroidAnnotationsPlugin.deserialize(cache, input.getProcessorArguments(), aaData.data);
                    plugins.add(aaPlugin);
                    prePlugins.add(aaPlugin);
                    break;

                case AUTOSERVICE:
                    PluginData autoServiceData = data.remove(type.toString());
                    if (autoServiceData == null) return false;
                    AutoServicePlugin autoServicePlugin = AutoServicePlugin.deserialize(autoServiceData.data);
                    plugins.add(autoServicePlugin);
                    prePlugins.add(autoServicePlugin);
                    break;

                case DBFLOW:
                    PluginData dbFlowData = data.remove(type.toString());
                    if (dbFlowData == null) return false;
                    DBFlowPlugin dbFlowPlugin = DBFlowPlugin.deserialize(dbFlowData.data, cache);
                    plugins.add(dbFlowPlugin);
                    prePlugins.add(dbFlowPlugin);
                    break;

                case ANTLR4:
                    PluginData antlr4Data = data.remove(type.toString());
                    if (antlr4Data == null) return false;
                    Antlr4Plugin antlr4Plugin = Antlr4Plugin.deserialize(antlr4Data.data);
                    plugins.add(antlr4Plugin);
                    prePlugins.add(antlr4Plugin);
                    break;

                case PERMISSIONS:
                    PluginData permissionData = data.remove(type.toString());
                    if (permissionData == null) return false;
                    PermissionsPlugin permissionsPlugin = PermissionsPlugin.deserialize(permissionData.data);
                    plugins.add(permissionsPlugin);
                    prePlugins.add(permissionsPlugin);
                    break;

                case AUTOFACTORY:
                    PluginData autofactoryData = data.remove(type.toString());
                    if (autofactoryData == null) return false;
                    AutoFactoryPlugin autoFactoryPlugin = AutoFactoryPlugin.deserialize(autofactoryData.data);
                    plugins.add(autoFactoryPlugin);
                    prePlugins.add(autoFactoryPlugin);
                    break;

                case STORIOSQLLITE:
                    PluginData storIOSQLLiteData = data.remove(type.toString());
                    if (storIOSQLLiteData == null) return false;
                    StorIOSQLLitePlugin storIOSQLLitePlugin = StorIOSQLLitePlugin.deserialize(storIOSQLLiteData.data);
                    plugins.add(storIOSQLLitePlugin);
                    prePlugins.add(storIOSQLLitePlugin);
                    break;

                case FRAGMENTARGS:
                    PluginData fragmentargsData = data.remove(type.toString());
                    if (fragmentargsData == null) return false;
                    FragmentArgsPlugin fragmentArgsPlugin = FragmentArgsPlugin.deserialize(fragmentargsData.data);
                    plugins.add(fragmentArgsPlugin);
                    prePlugins.add(fragmentArgsPlugin);
                    break;

                case MPERMISSIONS:
                    PluginData mpermissionsData = data.remove(type.toString());
                    if (mpermissionsData == null) return false;
                    MPermissionsPlugin mPermissionsPlugin = MPermissionsPlugin.deserialize(mpermissionsData.data);
                    plugins.add(mPermissionsPlugin);
                    prePlugins.add(mPermissionsPlugin);
                    break;

                case LOGANSQUARE:
                    PluginData loganSquareData = data.remove(type.toString());
                    if (loganSquareData == null) return false;
                    LoganSquarePlugin loganSquarePlugin = LoganSquarePlugin.deserialize(loganSquareData.data);
                    plugins.add(loganSquarePlugin);
                    prePlugins.add(loganSquarePlugin);
                    break;

                case REQUERY:
                    PluginData requeryData = data.remove(type.toString());
                    if (requeryData == null) return false;
                    RequeryPlugin requeryPlugin = RequeryPlugin.deserialize(requeryData.data);
                    plugins.add(requeryPlugin);
                    prePlugins.add(requeryPlugin);
                    break;

                case ROBOGUICE:
                    PluginData roboGuiceData = data.remove(type.toString());
                    if (roboGuiceData == null) return false;
                    RoboGuicePlugin roboGuicePlugin = RoboGuicePlugin.deserialize(roboGuiceData.data);
                    plugins.add(roboGuicePlugin);
                    prePlugins.add(roboGuicePlugin);
                    break;

                case ACTIVITYROUTER:
                    PluginData activityRouterData = data.remove(type.toString());
                    if (activityRouterData == null) return false;
                    ActivityRouterPlugin activityRouterPlugin = ActivityRouterPlugin.deserialize(activityRouterData.data);
                    plugins.add(activityRouterPlugin);
                    prePlugins.add(activityRouterPlugin);
                    break;
            }
        }
        return true;
    }

    /**
     * Full build pipeline: record jar paths, register class names from non-reloadable jars, open
     * plugin transactions, compile every source with processing into the secondary output, list
     * generated sources and copy them to the real proc location, then parse bytecode and all
     * sources to fill the cache and plugins before they post-process and DependencyPlugin commits.
     */
    private void parseInitial(CompilerInput input) throws IOException {
        // Called for its side effects only, such as filling the pending jar set; the result does
        // not matter because this build is full anyway.
        jarsChanged(input);

        // prime the cp with the class names of all the jars to compile against
        long start = System.currentTimeMillis();
        scanNonReloadableClasses(input);
        log.debug("Scanning non-reloadable cp for classnames took {}ms", System.currentTimeMillis() - start);

        for (Plugin plugin : this.plugins) {
            plugin.setupTransaction();
        }

        // Absolute paths, so the set holds one entry per file however the input named it.
        Set<String> sources = new HashSet<>();
        for (File file : input.getSourceFiles()) {
            sources.add(file.getAbsolutePath());
        }
        // Output goes to the secondary output directory, not the classes output.
        executeFullCompilation(input.getClassPath(),
                input.getSecondaryOutputDir(),
                input.getJavacOptions(),
                input.getSourceEncoding(),
                sources,
                input.isTraceLogging(),
                input);

        start = System.currentTimeMillis();

        // check generated code & copy changed to real procoutput folder
        File procOutputFolder = input.getProcOutput();
        // procSources is rebuilt from what the processors just generated.
        this.procSources = new HashSet<>();
        HashSet<File> procSourceFiles = new HashSet<>();
        if (procOutputFolder.exists()) {
            Iterator<File> files = FileUtils.iterateFiles(procOutputFolder, new String[]{"java"}, true);

            while (files.hasNext()) {
                File next = files.next();
                this.procSources.add(next.getAbsolutePath());
                procSourceFiles.add(next);
            }
        }

        syncProcOutputs(input, procSourceFiles);

        Set<File> allSourceFiles = new HashSet<>();
        allSourceFiles.addAll(input.getSourceFiles());
        allSourceFiles.addAll(procSourceFiles);

        // Parsing uses the secondary output in place of the classes output, so class paths
        // recorded in the cache point into the secondary output; toSecondaryOutput relies on this
        // when mapping classes-output files.
        List<File> cp = new ArrayList<>(input.getClassPath());
        cp.add(input.getSecondaryOutputDir());
        cp.remove(input.getClassesOutput());
        doParse(allSourceFiles, input.getSourceFiles(), cp, input.getReloadableClassPath(), input.getSourceEncoding());

        for (Plugin plugin : plugins) {
            plugin.initialPostProcess();
        }

        // Runs only after compilation and parsing succeeded, with the class-output fingerprints
        // that later alien-change checks compare against.
        dependencyPlugin.commitOnSuccess(input.getClassesOutput().toPath(),
                input.getSecondaryOutputDir().toPath(), this.alienClassFingerPrints);
        log.debug("post compile parsing took {}ms", System.currentTimeMillis() - start);

    }

    /**
     * Skipped when the real proc output is the classes output. Otherwise the real proc location's
     * content is parked in the tmp directory and the proc output takes its place for the javac
     * run; moveProcSourcesAfterProcRun undoes both moves. FileUtils.moveDirectory rejects an
     * existing destination, so the tmp directory must be absent before the first move.
     */
    private static void moveProcSourcesBeforeProcRun(CompilerInput input) {
        if (input.getRealProcOutput().equals(input.getClassesOutput())) {
            return;
        }

        try {
            FileUtils.moveDirectory(input.getRealProcOutput(), input.getTmpProc());
            FileUtils.moveDirectory(input.getProcOutput(), input.getRealProcOutput());
        } catch (IOException e) {
            log.error("Failed to move real proc sources", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverse of the swap: the proc output goes back to its own location and the parked content
     * back to the real proc location. Callers run it in a finally block, so it also runs when
     * javac throws.
     */
    private static void moveProcSourcesAfterProcRun(CompilerInput input) {
        if (input.getRealProcOutput().equals(input.getClassesOutput())) {
            return;
        }
        try {
            FileUtils.moveDirectory(input.getRealProcOutput(), input.getProcOutput());
            FileUtils.moveDirectory(input.getTmpProc(), input.getRealProcOutput());
        } catch (IOException e) {
            log.error("Failed to move real proc sources", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies each listed generated source to the same relative path under the real proc output,
     * creating parent directories and overwriting older copies. Example: proc output /b/proc and
     * source /b/proc/com/x/A.java give com/x/A.java, copied to /b/real/com/x/A.java. Sources that
     * no longer exist are skipped, and nothing is deleted from the real location.
     */
    private static void syncProcOutputs(CompilerInput input, Set<File> procSourceFiles) throws IOException {
        for (File procSource : procSourceFiles) {
            Path from = procSource.toPath();
            Path relativePath = input.getProcOutput().toPath().relativize(from);
            Path to = input.getRealProcOutput().toPath().resolve(relativePath);
            if (Files.exists(from)) {
                log.debug("Copying changed proc source from {} to {}", from, to);
                Files.createDirectories(to.getParent());
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Registers every class name found in non-reloadable jars with the cache; only entry names are
     * read, not class contents. Empty jars and directories are skipped, and an unreadable jar is
     * skipped with a warning.
     */
    private void scanNonReloadableClasses(CompilerInput input) {
        Set<File> cp = new HashSet<>(input.getClassPath().size() - input.getReloadableClassPath().size() + 1);
        cp.addAll(input.getBootClasspath());
        cp.addAll(input.getClassPath());
        cp.removeAll(input.getReloadableClassPath());
        for (File file : cp) {
            if (file.getName().toLowerCase().endsWith(".jar") && file.isFile() && file.length() > 0) {
                try {
                    ZipFile zipFile = new ZipFile(file);
                    try {
                        for (Enumeration<? extends ZipEntry> zipEnum = zipFile.entries(); zipEnum.hasMoreElements(); ) {
                            ZipEntry e = zipEnum.nextElement();
                            String name = e.getName();
                            if (!name.endsWith(".class")) {
                                continue;
                            }
                            // An entry "com/foo/Bar$Inner.class" loses any leading slash and the
                            // six-character ".class" suffix, then slashes become dots:
                            // "com.foo.Bar$Inner".
                            int start = name.startsWith("/") ? 1 : 0;
                            name = name.substring(start, name.length() - 6);
                            this.cache.addNonReloadableClass(name.replace('/', '.'));
                        }
                    } finally {
                        zipFile.close();
                    }
                } catch (IOException e) {
                    log.warn("Could not read jar file", e);
                }
            } else if (file.isDirectory()) {
                // ignore
            }
        }
    }

    /**
     * Incremental build: snapshot the proc output, find changed and deleted sources, let
     * annotation-processor plugins decide whether processors rerun, add sources of class files
     * removed or changed outside this compiler, wipe class files of changed and deleted sources,
     * recompile what still exists, then run post-compilation parsing that may queue more
     * recompiles. The steps pass work along through changedSourceFiles, deletedSources and
     * toCompile.
     */
    private void parseIncremental(CompilerInput input) throws IOException {
        // Both outputs are appended to the input's own classpath list, so every later use of that
        // list in this build includes them.
        input.getClassPath().add(input.getSecondaryOutputDir());
        input.getClassPath().add(input.getClassesOutput());

        // Must run before anything touches the proc output, since restoreProcOutput copies this
        // snapshot back on failure.
        takeProcOutputSnapshot(input);

        // Only non-generated inputs here; generated sources are checked later against the fresh
        // proc output.
        Set<File> changedSourceFiles = changedSources(input.getSourceFiles(), true);
        log.debug("Changed source files: {}", changedSourceFiles);
        Set<String> deletedSources = deletedSources(input);
        log.debug("Deleted source files: {}", deletedSources);

        for (Plugin plugin : this.plugins) {
            plugin.setupTransaction();
        }

        // Annotation-processor plugins learn about every class of a deleted source before any
        // processor run, and the source leaves the working fingerprints.
        for (String file : deletedSources) {
            for (Plugin plugin : prePlugins) {
                for (String className : cache.getClassNamesFromSourcePath(file)) {
                    plugin.classNameRemoved(className);
                }
            }
            reloadSrcFingerPrints.removeFingerPrint(file);
        }

        // Returns paths of class files removed by the plugins' delete specs during the processor
        // step.
        Set<String> deletedClassFiles = runProcOnly(input, changedSourceFiles, deletedSources);

        Set<String> toCompile = new HashSet<>();

        // Runs before the wiped class files are mapped back to sources below, and is given them so
        // it does not treat them as alien removals.
        addSourcesForAlienModifications(input, toCompile, deletedClassFiles);

        // A class file wiped by the processor step leads through the cache to its source: if that
        // source still exists it is recompiled, and if it is gone it joins the deleted sources so
        // its remaining class files are wiped below.
        for (String deletedFile : deletedClassFiles) {
            Path deleted = Paths.get(deletedFile);
            // The cache knows class files by their secondary-output path, so the classes-output
            // path is mapped across first.
            String deletedPath = toSecondaryOutput(deleted, input.getClassesOutput().toPath(), input.getSecondaryOutputDir().toPath()).toFile().getAbsolutePath();
            String removedClassName = cache.getClassNameFromClassPath(deletedPath);
            if (removedClassName != null) {
                String sourcePath = cache.getSourcePathFromClassName(removedClassName);
                if (sourcePath != null) {
                    File file = new File(sourcePath);
                    if (!file.exists()) {
                        log.debug("source file deleted after the proc run {}", sourcePath);
                        deletedSources.add(sourcePath);
                        continue;
                    }
                    changedSourceFiles.add(file);
                    log.debug("adding source for deleted class file for possible recompilation {}", sourcePath);

                }
            }
        }

        // sync proc directory and ensure the changed files are in changedSourceFiles
        File procOutputFolder = input.getProcOutput();
        // Generated sources are listed after the processor step, so files it just created or
        // rewrote are seen here.
        Set<String> tmpProcSources = new HashSet<>();
        HashSet<File> procSourceFiles = new HashSet<>();
        if (procOutputFolder.exists()) {
            Iterator<File> files = FileUtils.iterateFiles(procOutputFolder, new String[]{"java"}, true);
            while (files.hasNext()) {
                File next = files.next();
                tmpProcSources.add(next.getAbsolutePath());
                procSourceFiles.add(next);
            }
        }
        // copy the added or modified proc source files to the real location
        Set<File> changedProcSources = changedSources(procSourceFiles, false);
        syncProcOutputs(input, changedProcSources);
        changedSourceFiles.addAll(changedProcSources);
        log.debug("Changed source files: {}", changedSourceFiles);

        // Generated sources listed last build but missing now count as deleted, and procSources
        // becomes the current listing.
        Set<String> removedProcSources = new HashSet<>(procSources);
        this.procSources = new HashSet<>(tmpProcSources);
        removedProcSources.removeAll(tmpProcSources);
        deletedSources.addAll(removedProcSources);

        // remove any class files corresponding to changed sources and pre proc changed files
        Set<String> changedSourcePaths = new HashSet<>();
        for (File file : changedSourceFiles) {
            changedSourcePaths.add(file.getAbsolutePath());
        }

        // Each changed source has its class files wiped with the flag false before recompiling;
        // deleted sources below get the same call with the flag true. Both pass the classes
        // restore directory, which compile deletes in its finally block.
        for (String file : changedSourcePaths) {
            // remove corresponding class files
            this.dependencyPlugin.wipeClassFilesForSource(file, false, input.getClassesRestoreDir().toPath(), input.getClassesOutput().toPath(), input.getSecondaryOutputDir().toPath());
        }

        // wipe the class files of deleted sources
        for (String file : deletedSources) {
            this.dependencyPlugin.wipeClassFilesForSource(file, true, input.getClassesRestoreDir().toPath(), input.getClassesOutput().toPath(), input.getSecondaryOutputDir().toPath());
        }

        // compile all sources that still exist
        for (File changedFile : changedSourceFiles) {
            if (changedFile.exists()) {
                toCompile.add(changedFile.getAbsolutePath());
            }
        }

        // A copy, so adding the classes output here does not change the input list again.
        List<File> classPath = new ArrayList<>(input.getClassPath());
        classPath.add(input.getClassesOutput());

        // Recompiles write to the secondary output directory through recompileClasses, which calls
        // Javac without the proc directory swap.
        if (!toCompile.isEmpty()) {
            recompileClasses(classPath,
                    input.getSecondaryOutputDir(),
                    input.getJavacOptions(),
                    input.getSourceEncoding(), toCompile,
                    input.isTraceLogging());
        }

        // Generated sources are taken out of the plain set so each file reaches exactly one
        // visitor in runPostCompilation: plain sources visitJavaSource, generated ones
        // visitAptJavaSource.
        changedSourceFiles.removeAll(changedProcSources);
        runPostCompilation(input, changedSourceFiles, changedProcSources, toCompile);

        dependencyPlugin.commitOnSuccess(input.getClassesOutput().toPath(),
                input.getSecondaryOutputDir().toPath(), this.alienClassFingerPrints);

    }

    /**
     * Replaces the restore directory's content with a copy of the current proc output; compile
     * creates the proc output before this runs, so the copy always has a source directory.
     */
    private void takeProcOutputSnapshot(CompilerInput input) throws IOException {
        File restoreProc = input.getRestoreProc();
        if (restoreProc.exists()){
            FileUtils.cleanDirectory(restoreProc);
        }
        FileUtils.copyDirectory(input.getProcOutput(), restoreProc);
    }

    /**
     * Maps a path under realOutput to the same relative path under secondaryOutput, e.g.
     * /out/classes/a/B.class with realOutput /out/classes and secondaryOutput /out/sec gives
     * /out/sec/a/B.class. The path must lie under realOutput for the result to stay inside
     * secondaryOutput.
     */
    private Path toSecondaryOutput(Path path, Path realOutput, Path secondaryOutput) {
        return secondaryOutput.resolve(realOutput.relativize(path));
    }

    /**
     * Class files that were fingerprinted before but are now gone, plus present ones whose content
     * changed, are mapped through the cache to their source; each such source that still exists
     * goes straight into toCompile. Files this build wiped itself are excluded first.
     */
    private void addSourcesForAlienModifications(CompilerInput input, Set<String> toCompile, Set<String> wipedClassFiles) {
        // recompile sources whose class files were changed or removed outside of this compiler
        if (this.alienClassFingerPrints != null) {
            Set<String> removedClassFiles = new HashSet<>(this.alienClassFingerPrints.getStoredFiles());
            Set<String> changedClassFiles = new HashSet<>();
            Iterator<File> files = FileUtils.iterateFiles(input.getClassesOutput(), new String[]{"class"}, true);
            while (files.hasNext()) {
                File f = files.next();
                if (f.isFile()) {
                    // Each file found also leaves removedClassFiles, so only files missing from
                    // the output stay in it.
                    removedClassFiles.remove(f.getAbsolutePath());
                    if (this.alienClassFingerPrints.fileChanged(f.toPath(), false)) {
                        changedClassFiles.add(f.getAbsolutePath());
                    }
                }
            }

            changedClassFiles.addAll(removedClassFiles);
            changedClassFiles.removeAll(wipedClassFiles);

            if (!changedClassFiles.isEmpty()) {
                for (String path : changedClassFiles) {
                    Path secondary = toSecondaryOutput(Paths.get(path), input.getClassesOutput().toPath(), input.getSecondaryOutputDir().toPath());
                    String className = this.cache.getClassNameFromClassPath(secondary.toFile().getAbsolutePath());
                    if (className != null) {
                        String sourcePath = this.cache.getSourcePathFromClassName(className);
                        if (sourcePath != null) {
                            File sourceFile = new File(sourcePath);
                            if (sourceFile.exists()) {
                                log.debug("found externally modified class file {}. Marking source {} for recompilation.", path, sourcePath);
                                toCompile.add(sourceFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Processor step of an incremental build. Changed sources are parsed and shown to
     * annotation-processor plugins; activated plugins name extra classes to process, their delete
     * specs remove stale generated files and class files, and javac reruns with only the activated
     * processors on the processor path. Without activation only the outputs of deleted sources are
     * wiped. Returns the class file paths that were removed.
     */
    private Set<String> runProcOnly(CompilerInput input, Set<File> changedSourceFiles, Set<String> deletedSources) throws IOException {
        log.debug("Running pre-analysis");

        for (AnnotationProcessorPlugin prePlugin : prePlugins) {
            prePlugin.unmarkChangedSource(changedSourceFiles);
        }

        Set<File> modifiedSourceFiles = new HashSet<>(changedSourceFiles);
        for (String deleted : deletedSources) {
            modifiedSourceFiles.add(new File(deleted));
        }

        Iterator<File> it = modifiedSourceFiles.iterator();
        while (it.hasNext()) {
            File file = it.next();
            if (file.getName().equals("R.java")){
                it.remove();
            }
        }

        // get fresh ASTs
        List<JavaSourceFile> changedSources = new ArrayList<>(changedSourceFiles.size());
        // A source that fails to parse is compiled alone into the classes output instead; it gets
        // no AST, so no plugin sees it in this step.
        for (File sourceFile : changedSourceFiles) {
            try {
                changedSources.add(parseJavaSource(sourceFile, input.getSourceEncoding(), false));
            } catch (Exception e) {
                Javac.compile(input.getClassPath(),
                        input.getClassesOutput(),
                        input.getJavacOptions(),
                        Collections.singletonList(sourceFile.getAbsolutePath()),
                        input.getSourceEncoding(),
                        false,
                        false,
                        input.isTraceLogging());
            }
        }

        // Class nodes are updated from the fresh ASTs before the plugin visits, which use the same
        // cache through the resolver.
        TypeResolver resolver = new TypeResolver(this.cache);
        ClassNodeUpdater.updateClassNodes(changedSources, this.cache, resolver);

        for (JavaSourceFile source : changedSources) {
            // preCompilation true: no source fingerprint is recorded yet; that happens in the
            // post-compilation visit.
            visitJavaSource(source, prePlugins, prePlugins, true, resolver);
        }

        List<AnnotationProcessorPlugin> activatedPlugins = new ArrayList<>();
        for (AnnotationProcessorPlugin prePlugin : prePlugins) {
            if (prePlugin.isActivated()) {
                activatedPlugins.add(prePlugin);
            }
            // Independently of activation, a Dagger2Plugin reporting changed members sets a flag
            // on the result.
            if (prePlugin instanceof Dagger2Plugin && ((Dagger2Plugin) prePlugin).isMembersChanged()) {
                result.setDaggerMembersChanged();
            }
        }

        Set<String> procDeps = new HashSet<>();
        if (!activatedPlugins.isEmpty()) {
            log.debug("Following preproc plugins activated: {}", activatedPlugins);
            Set<String> currentRecompileDeps = new HashSet<>();
            // Seed set: class names of the changed sources that the cache knows.
            for (File changed : changedSourceFiles) {
                String className = cache.getClassNameFromJavaSourcePath(changed.getAbsolutePath());
                if (className != null) {
                    currentRecompileDeps.add(className);
                }
            }

            int currentSize;
            // Grows the set until a full pass over the activated plugins adds nothing. Example:
            // seed {A}; the first pass adds B, size goes from 1 to 2, so the loop runs again; the
            // second pass adds nothing, size stays 2 and the loop ends.
            do {
                currentSize = currentRecompileDeps.size();
                for (AnnotationProcessorPlugin prePlugin : activatedPlugins) {
                    currentRecompileDeps.addAll(prePlugin.getExtraClassesToRecompile(currentRecompileDeps));
                }
                log.debug("Extra deps {}", currentRecompileDeps.size() - currentSize);
            } while (currentSize != currentRecompileDeps.size());

            // Names become source paths; names with no known source or whose source file is gone
            // are dropped.
            for (String className : currentRecompileDeps) {
                String dep = this.cache.getSourcePathFromClassName(className);
                if (dep == null) {
                    if (input.isTraceLogging()) {
                        log.debug("Got a null source file for className={}", className);
                    }
                    continue;
                }
                File file = new File(dep);
                if (file.exists()) {
                    procDeps.add(dep);
                }
            }
        } else {
            log.debug("No preproc plugins activated");
        }

        Set<String> deletedClassFiles;
        if (!procDeps.isEmpty()) {
            // produce a flat list
            HashSet<File> needProcRun = new HashSet<>();
            // Delete specs are asked for both deleted sources and sources to reprocess, so stale
            // output of either kind is wiped before processors run again.
            for (String deleted : deletedSources) {
                needProcRun.add(new File(deleted));
            }
            for (String source : procDeps) {
                needProcRun.add(new File(source));
            }
            List<DeleteSpec> deleteSpecs = new ArrayList<>();
            for (AnnotationProcessorPlugin prePlugin : activatedPlugins) {
                deleteSpecs.addAll(prePlugin.getFilesToDelete(needProcRun));
            }
            deletedClassFiles = WipeUtil.wipeAllBySpecs(deleteSpecs, input.getProcOutput().toPath(),
                    input.getClassesOutput().toPath());

            // Sources inside the proc output are generated files and are not handed to the
            // processor run itself.
            Iterator<String> iterator = procDeps.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                Path p = Paths.get(path);
                Path procOutput = input.getProcOutput().toPath();
                if (p.startsWith(procOutput)) {
                    iterator.remove();
                }
            }

            // Only activated processors stay on the processor path for this run, and the output
            // directory passed is the classes output.
            List<AnnotationProcessorType> activatedTypes = new ArrayList<>();
            for (AnnotationProcessorPlugin prePlugin : activatedPlugins) {
                activatedTypes.add(prePlugin.getType());
            }
            List<String> javacOpts = getJavacOptsWithFilteredProcPath(activatedTypes);
            executeProcOnly(input.getClassPath(), input.getClassesOutput(),
                    javacOpts, input.getSourceEncoding(), procDeps, input.isTraceLogging(), input);
        } else {
            // With no activation, every annotation-processor plugin, not only activated ones, is
            // asked for deletions, but only for deleted sources.
            HashSet<File> staleSources = new HashSet<>();
            for (String deleted : deletedSources) {
                staleSources.add(new File(deleted));
            }
            // if none of the previously used plugins are activated then we'll just remove the stale sources
            List<DeleteSpec> deleteSpecs = new ArrayList<>();
            for (AnnotationProcessorPlugin prePlugin : prePlugins) {
                deleteSpecs.addAll(prePlugin.getFilesToDelete(staleSources));
            }
            deletedClassFiles = WipeUtil.wipeAllBySpecs(deleteSpecs, input.getProcOutput().toPath(),
                    input.getClassesOutput().toPath());
        }

        return deletedClassFiles;
    }

    /**
     * Make javac only run the activated processors.
     *
     * @param activatedProcessors list of activated processors
     * @return modified javac options
     */
    private List<String> getJavacOptsWithFilteredProcPath(
            List<AnnotationProcessorType> activatedProcessors) {
        // A processor path item survives only if every processor class it declares belongs to an
        // activated type; an item declaring no processors always survives. Example: allowed {P1};
        // item {P1} is kept, item {P1, P2} is dropped.
        Set<String> allowedProcs = new HashSet<>();

        for (AnnotationProcessorType processor : activatedProcessors) {
            allowedProcs.addAll(Arrays.asList(processor.getProcessorClasses()));
        }

        StringBuilder filteredProcPath = new StringBuilder();
        for (ProcessorPathItem item : input.getSpec().processorPath()) {
            if (allowedProcs.containsAll(item.processors())) {
                filteredProcPath.append(item.path().getAbsolutePath());
                filteredProcPath.append(File.pathSeparator);
            } else {
                log.debug("Disabling non-activated processor path item {}", item);
            }
        }

        // Drops the trailing separator, e.g. "/a.jar:/b.jar:" becomes "/a.jar:/b.jar" where the
        // separator is ":". If nothing survived, the path is empty.
        if (filteredProcPath.length() > 0) {
            filteredProcPath.delete(filteredProcPath.length() - File.pathSeparator.length(), filteredProcPath.length());
        }

        List<String> filteredOpts = new ArrayList<>();
        boolean found = false;

        // The value after -processorpath is swapped for the filtered path; all other options pass
        // through in order. A -processorpath with no following value is copied as it stands and
        // not counted as found.
        for (Iterator<String> iter = input.getJavacOptions().iterator(); iter.hasNext(); ) {
            String opt = iter.next();
            if (opt.equals("-processorpath") && iter.hasNext()) {
                filteredOpts.add(opt);
                String origProcPath = iter.next();
                log.debug("Original proc path: {}, filtered path: {}", origProcPath, filteredProcPath);
                filteredOpts.add(filteredProcPath.toString());
                found = true;
            } else {
                filteredOpts.add(opt);
            }
        }

        // Without an existing option the filtered path is appended, so javac does not search the
        // classpath for processors instead.
        if (!found) {
            // no -processorpath option present, add it now
            filteredOpts.add("-processorpath");
            filteredOpts.add(filteredProcPath.toString());
        }

        return filteredOpts;
    }

    /**
     * Post-compilation pass: rescans changed bytecode and changed sources so the post plugins can
     * report dependants, turns their class names into sources, forgets sources that vanished, adds
     * sources of inner classes whose superclass chain runs through other inner classes, and
     * recompiles what remains and was not compiled earlier in this build.
     */
    private void runPostCompilation(CompilerInput input, Set<File> changedSources,
                                    Set<File> changedAptSources, Set<String> alreadyCompiledSources) throws IOException {
        long start = System.currentTimeMillis();
        Set<String> recompileDeps = new HashSet<>();
        Set<String> alreadyRecompiledClasses = new HashSet<>();

        // Same classpath shape as in parseInitial: secondary output instead of classes output, so
        // cache entries keep pointing at secondary-output files.
        List<File> cp = new ArrayList<>(input.getClassPath());
        cp.remove(input.getClassesOutput());
        cp.add(input.getSecondaryOutputDir());

        // Fills alreadyRecompiledClasses with the name of every class whose bytecode was reparsed.
        incrementallyParseBytecode(cp, input, alreadyRecompiledClasses);

        log.debug("Parsed classes in {} ms", (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();

        // Source visits use only postSourcePlugins as run plugins; annotation-processor plugins
        // still get class info visitors through visitJavaSource.
        incrementallyParseJavaSource(changedSources, changedAptSources,
                this.postSourcePlugins, false, input.getSourceEncoding());

        log.debug("Parsed sources in {} ms", (System.currentTimeMillis() - start));

        Map<String, String> toRemove = new HashMap<>();
        for (IncrementalCompilerPlugin plugin : postPlugins) {
            // Null names and names with no known source are skipped, logged only when trace
            // logging is on.
            for (String className : plugin.getClassesToRecompile()) {
                if (className == null) {
                    if (input.isTraceLogging()) {
                        log.debug("Got a null className from plugin={}!", plugin.getId());
                    }
                    continue;
                }
                String dep = this.cache.getSourcePathFromClassName(className);
                if (dep == null) {
                    if (input.isTraceLogging()) {
                        log.debug("Got a null source file for className={} (plugin={})", className, plugin.getId());
                    }

                    continue;
                }
                File file = new File(dep);
                if (file.exists()) {
                    recompileDeps.add(dep);
                } else {
                    // A class whose source file no longer exists leads to cleanup instead of
                    // recompilation; the map keeps one entry per class name.
                    toRemove.put(className, dep);
                }
            }
        }
        // For each vanished source: drop its working fingerprint, tell every plugin about each of
        // its classes, then let the cache forget the source. The class lookup must come before
        // cleanupRemovedSource.
        for (Map.Entry<String, String> entry : toRemove.entrySet()) {
            log.debug("Removing fingerprint {}", entry.getValue());
            this.reloadSrcFingerPrints.removeFingerPrint(entry.getValue());
            for (Plugin plugin : plugins) {
                for (String className : this.cache.getClassNamesFromSourcePath(entry.getValue())) {
                    plugin.classNameRemoved(className);
                }
            }
            this.cache.cleanupRemovedSource(entry.getValue());
        }

        // First with the classes whose bytecode changed, then, below, with every class of each
        // source already queued.
        checkForInnerRecompilation(alreadyRecompiledClasses, input, recompileDeps);

        log.debug("Additional deps to compile: {}", recompileDeps.size());
        if (!recompileDeps.isEmpty()) {
            // find recompile deps for inner classes to nail down inheritance errors
            Set<String> copy = new HashSet<>(recompileDeps);
            copy.addAll(recompileDeps);
            for (String dep : copy) {
                Set<String> classNames = this.cache.getClassNamesFromSourcePath(dep);
                if (classNames != null) {
                    checkForInnerRecompilation(classNames, input, recompileDeps);
                }
            }

            // Sources compiled earlier in this build are not compiled again.
            recompileDeps.removeAll(alreadyCompiledSources);

            if (!recompileDeps.isEmpty()) {
                // input.getClassPath already holds both outputs, added at the start of
                // parseIncremental.
                recompileClasses(input.getClassPath(),
                        input.getSecondaryOutputDir(),
                        input.getJavacOptions(),
                        input.getSourceEncoding(),
                        recompileDeps,
                        input.isTraceLogging());
            }
        }
    }

    /**
     * For each inner class (name with '$') known to the cache, walks its superclass chain while
     * the superclass is also inner, adding the class's source and each such superclass's source.
     * Example: A$X extends B$Y extends C$Z extends D adds the sources of A$X, B$Y and C$Z, and the
     * walk stops at D. A superclass with no known source ends the walk; an inner class whose
     * superclass is not inner adds nothing.
     */
    private void checkForInnerRecompilation(Set<String> classNames, CompilerInput input, Set<String> recompileDeps) {
        for (String name : classNames) {
            if (!isInner(name)) {
                continue;
            }
            ClassNode node = this.cache.getClassNode(name);
            if (node == null) {
                continue;
            }
            String sourcePath = this.cache.getSourcePathFromClassName(name);
            if (sourcePath == null) {
                if (input.isTraceLogging()) {
                    log.debug("Source path for {} is null, skipping...", name);
                }
                continue;
            }
            ClassNode superNode = node.getSuperNode();
            while (superNode != null && isInner(superNode.getName())) {
                String superName = superNode.getName();
                String superSourcePath = this.cache.getSourcePathFromClassName(superName);
                if (superSourcePath == null) {
                    if (input.isTraceLogging()) {
                        log.debug("Source path for super class {} is null, skipping...", superName);
                    }
                    break;
                }
                log.debug("adding inner class dep: {} based on {}", superSourcePath, superName);
                recompileDeps.add(sourcePath);
                recompileDeps.add(superSourcePath);
                superNode = superNode.getSuperNode();
            }
        }
    }

    /**
     * Full compile with processing, between the proc directory swap and its undo.
     */
    private void executeFullCompilation(List<File> cp,
                                        File classesOut,
                                        List<String> javacOptions,
                                        Charset encoding,
                                        Collection<String> sourceFiles,
                                        boolean traceLog,
                                        CompilerInput input) {
        long start = System.currentTimeMillis();
        moveProcSourcesBeforeProcRun(input);
        try {
            Javac.compile(cp, classesOut, javacOptions, sourceFiles, encoding, true, false, traceLog);
        } finally {
            moveProcSourcesAfterProcRun(input);
        }
        log.debug("Initial compilation: {}", System.currentTimeMillis() - start);
    }

    /**
     * Processor-run counterpart of executeFullCompilation with the same swap; the last Javac flag
     * set to true is the only difference between the two calls.
     */
    private void executeProcOnly(List<File> cp,
                                 File classesOut,
                                 List<String> javacOptions,
                                 Charset encoding,
                                 Collection<String> sourceFiles,
                                 boolean traceLog, CompilerInput input) {
        long start = System.currentTimeMillis();
        moveProcSourcesBeforeProcRun(input);
        try {
            Javac.compile(cp, classesOut, javacOptions, sourceFiles, encoding, true, true, traceLog);
        } finally {
            moveProcSourcesAfterProcRun(input);
        }
        log.debug("Proc run: {}", System.currentTimeMillis() - start);
    }

    /**
     * Plain recompile of the given sources, without the proc directory swap.
     */
    private void recompileClasses(List<File> cp,
                                  File classesOut,
                                  List<String> javacOptions,
                                  Charset encoding,
                                  Collection<String> sourceFiles,
                                  boolean traceLog) {
        long start = System.currentTimeMillis();
        Javac.compile(cp, classesOut, javacOptions, sourceFiles, encoding, false, false, traceLog);
        log.debug("Recompile: {}", System.currentTimeMillis() - start);
    }

    /**
     * Fills the cache after a full build. Every existing non-system jar on the classpath gets a
     * fingerprint, but only reloadable jars have their classes parsed; each class file under a
     * classpath directory is parsed and fingerprinted. Bytecode comes first, so class nodes are in
     * the cache the source visits build their resolvers on. Input sources are visited with source
     * and annotation-processor plugins; generated sources, those in sourceFiles but not in
     * inputSourceFiles, go through visitAptJavaSource.
     */
    private void doParse(Set<File> sourceFiles, Set<File> inputSourceFiles, List<File> classPath, Set<File> reloadableClassPath, Charset encoding) throws IOException {
        Set<File> toScan = new HashSet<>();
        Set<File> jarsToScan = new HashSet<>();
        for (File path : classPath) {
            if (path.isDirectory()) {
                toScan.add(path);
                continue;
            }

            if (!path.getAbsolutePath().endsWith(".jar")) {
                continue;
            }

            if (isSystemLib(path)) {
                continue;
            }

            if (!path.exists()) {
                log.debug("jar file on cp does not exist. Ignoring.");
                continue;
            }

            // Recorded for non-reloadable jars too; jarsChanged compares those fingerprints on
            // later builds.
            jarFingerPrints.addFingerPrint(path.toPath());

            if (reloadableClassPath.contains(path)) {
                jarsToScan.add(path);
            }
        }

        long start = System.currentTimeMillis();

        for (File path : jarsToScan) {
            JarFile jar = new JarFile(path);
            try {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    if (jarEntry.isDirectory() || !jarEntry.getName().endsWith(".class")) {
                        continue;
                    }
                    InputStream is = jar.getInputStream(jarEntry);
                    try {
                        byte[] bytes = IOUtils.toByteArray(is);
                        // Jar entries have no file, so bytes are passed and no class path or class
                        // fingerprint is recorded for them.
                        parseBytecodeInitial(null, bytes);
                    } finally {
                        is.close();
                    }
                }
            } finally {
                jar.close();
            }
        }

        log.debug("Parsing jars took {}ms", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();


        for (File path : toScan) {
            Iterator<File> files = FileUtils.iterateFiles(path, new String[]{"class"}, true);
            while (files.hasNext()) {
                File f = files.next();
                if (f.isFile()) {
                    parseBytecodeInitial(f, null);
                }
            }
        }

        log.debug("parsing classes took {}ms", (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();

        for (File source : inputSourceFiles) {
            if (JavaSourceFile.shouldParse(source)) {
                JavaSourceFile parsedSource = parseJavaSource(source, encoding, true);
                List<Plugin> runPlugins = new ArrayList<>();
                runPlugins.addAll(postSourcePlugins);
                runPlugins.addAll(prePlugins);
                visitJavaSource(parsedSource, prePlugins, runPlugins, false, new TypeResolver(cache));
            }
        }

        Set<File> aptSources = new HashSet<>(sourceFiles);
        aptSources.removeAll(inputSourceFiles);

        for (File source : aptSources) {
            if (JavaSourceFile.shouldParse(source)) {
                JavaSourceFile parsedSource = parseJavaSource(source, encoding, true);
                visitAptJavaSource(parsedSource, false, new TypeResolver(this.cache));
            }
        }

        log.debug("parsing sources took {}ms", (System.currentTimeMillis() - start));
    }

    /**
     * Takes either a file, which is read and fingerprinted, or raw bytes from a jar. Records class
     * name, superclass and interfaces in the cache, feeds the constant pool to DependencyPlugin
     * and runs the bytecode plugin chain. java.lang.Object itself is skipped.
     * ClassReader.SKIP_CODE and SKIP_FRAMES mean no method bodies reach the visitors.
     */
    private void parseBytecodeInitial(File file, byte[] bytes) {
        try {
            if (file != null) {
                bytes = FileUtils.readFileToByteArray(file);
                this.reloadClassFingerPrints.addFingerPrint(file.toPath());
            }

            ClassReader cr = new ClassReader(bytes);
            String className = cr.getClassName().replace('/', '.');

            if ("java.lang.Object".equals(className)) {
                return;
            }

            if (file != null) {
                this.cache.addClassPathFromClassName(className, file);
            }

            // A null superclass from ASM is recorded as java.lang.Object with a warning.
            String superName = cr.getSuperName();
            if (superName != null) {
                superName = superName.replace('/', '.');
            } else {
                superName = "java.lang.Object";
                log.warn("Super name of {} is null, assuming java.lang.Object", className);
            }
            this.cache.addClassNode(className, superName, cr.getInterfaces());

            ConstantPoolReader.readConstantPool(cr, this.dependencyPlugin);
            ClassVisitor cv = chainBytecodePluginVisitors(null, className, this.postPlugins);
            cr.accept(cv, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);

        } catch (IOException ex) {

            // An unreadable file is only warned about and skipped; any other failure aborts the
            // build.
            log.warn("IOException when parsing bytecode of {}", file);
        } catch (Exception ex) {
            log.warn("Failed when parsing bytecode of {}", file);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parses one source; a null encoding uses the parser's default. Parse errors are logged, with
     * the surrounding lines when logError is set, and rethrown as IllegalStateException, as is any
     * other failure while parsing; an IOException from opening or closing the file becomes a
     * RuntimeException. The IllegalStateException thrown in the ParseException handler is not
     * caught by the Throwable handler, since sibling catch clauses do not catch each other's
     * exceptions.
     */
    private JavaSourceFile parseJavaSource(File sourceFile, Charset encoding, boolean logError) {
        try {
            FileInputStream in = new FileInputStream(sourceFile);
            try {
                BufferedInputStream bufIn = new BufferedInputStream(in);
                try {
                    if (encoding == null) {
                        return new JavaSourceFile(sourceFile, JavaParser.parse(bufIn));
                    }
                    return new JavaSourceFile(sourceFile, JavaParser.parse(bufIn, encoding.name()));
                } finally {
                    bufIn.close();
                }
            } catch (ParseException pe) {
                if (logError) {
                    logParserError(sourceFile, pe, encoding);
                }
                // Lambda parse failures always log their context, even when logError is false.
                if (pe.getMessage() != null && pe.getMessage().contains("Failed to parse lambda expression!")) {
                    log.warn("ERROR: Failure in parsing a lambda expression. " +
                            "Please send in the logs via Tools -> JRebel for Android -> Submit a support ticket");
                    log.warn("ERROR: It would be a great help if you could also send the offending source " +
                                    "file {} or just the snippets containing lambda expressions to support@tooling.example. Thanks!",
                            sourceFile.getAbsolutePath());
                    if (!logError) {
                        // this will provide context for the log analyzer
                        logParserError(sourceFile, pe, encoding);
                    }
                } else {
                    log.warn("ERROR: Failure in parsing source file {}.", sourceFile.getAbsolutePath());
                    log.warn("ERROR: Please send in the logs via Tools -> JRebel for Android -> Submit a support ticket");
                }
                throw new IllegalStateException("failed to parse " + sourceFile.getAbsolutePath(), pe);
            } catch (Throwable t) {
                log.warn("ERROR: Failure in parsing source file {}.", sourceFile.getAbsolutePath());
                log.warn("ERROR: It would be a great help if you could also send in the offending source file to support@tooling.example. Thanks!");
                log.warn("ERROR: Please also send in the logs via Tools -> JRebel for Android -> Submit a support ticket");
                throw new IllegalStateException("failed to parse " + sourceFile.getAbsolutePath(), t);
            } finally {
                in.close();
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Visits a generated source. Its fingerprint is recorded unless preCompilation; source
     * visitors come from postPlugins and class info visitors from the annotation-processor
     * plugins' createAptSourceVisitor. Each class found is mapped to this source, and classes the
     * cache mapped to this source before but no longer found are reported as removed.
     */
    private void visitAptJavaSource(JavaSourceFile source, boolean preCompilation, TypeResolver resolver) {
        if (!preCompilation) {
            this.reloadSrcFingerPrints.addFingerPrint(source.getLocation().toPath());
        }

        try {
            String topLevelClassName = AstUtils.getTopLevelClassName(source.getAST());
            // A source with no top-level class adds no class mapping, though its fingerprint was
            // already recorded.
            if (topLevelClassName == null) {
                return;
            }
            List<PluginAdapter> visitors = new ArrayList<>(
                    createPluginSourceVisitors(this.postPlugins, resolver, topLevelClassName));
            JavaSourceInfoCollector javaSourceInfoCollector = new JavaSourceInfoCollector(resolver);
            visitors.add(javaSourceInfoCollector);
            PluginAdapter multiVisitor = PluginMultiVisitor.of(visitors);

            PrimaryVisitor pv = new PrimaryVisitor(multiVisitor);
            multiVisitor.preProcess(source.getLocation());
            pv.visit(source.getAST(), null);
            multiVisitor.postProcess(source.getLocation());

            // Taken after the visit but before the new mappings are added, so it holds the classes
            // this source had before.
            Set<String> previousClassNames = new HashSet<>(this.cache.getClassNamesFromSourcePath(
                    source.getLocation().getAbsolutePath()
            ));
            for (JavaSourceInfoCollector.ClassInfoWrapper wrapper : javaSourceInfoCollector.getAllClassInfos()) {
                Collection<ClassInfoVisitor> pluginClassInfoVisitors = createAptClassInfoVisitors(this.prePlugins, wrapper.classInfo.getClassName());
                previousClassNames.remove(wrapper.classInfo.getClassName());
                for (ClassInfoVisitor visitor : pluginClassInfoVisitors) {
                    visitor.visitClassInfo(wrapper.classInfo);
                    for (JavaParserFieldInfo fi : wrapper.fieldInfos) {
                        visitor.visitFieldInfo(fi);
                    }

                    for (JavaParserMethodInfo mi : wrapper.methodInfos) {
                        visitor.visitMethodInfo(mi);
                    }

                    for (JavaParserConstructorInfo ci : wrapper.constructorInfos) {
                        visitor.visitConstructorInfo(ci);
                    }
                }
                for (ClassInfoVisitor visitor : pluginClassInfoVisitors) {
                    visitor.postProcess();
                }
                this.cache.addJavaSourcePathToClassName(
                        source.getLocation().getAbsolutePath(),
                        wrapper.classInfo.getClassName());
            }

            handleRemovedClasses(previousClassNames);
        } catch (Exception ex) {
            log.debug("failed source parsing of {}", source.getLocation());
            // do not attempt to recover this
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Reports each vanished class to the annotation-processor plugins only, skipping anonymous,
     * local, lambda and FragmentBuilder names; the log line runs once per plugin for each class.
     */
    private void handleRemovedClasses(Set<String> previousClassNames) {
        if (!previousClassNames.isEmpty()) {
            for (String className : previousClassNames) {
                if (isAnnonomousOrLocalInner(className)) {
                    continue;
                }
                for (Plugin plugin : prePlugins) {
                    log.debug("found removed nested class {}", className);
                    plugin.classNameRemoved(className);
                }
            }
        }
    }

    /**
     * Visits a non-generated source: runPlugins give source visitors, prePlugins give class info
     * visitors fed from the collected class, field, method and constructor infos, and each class
     * found is mapped to this source. R classes skip the info collector and get only their
     * top-level mapping. The fingerprint is recorded only after compilation.
     */
    private void visitJavaSource(JavaSourceFile source,
                                 List<AnnotationProcessorPlugin> prePlugins,
                                 List<? extends Plugin> runPlugins, boolean preCompilation,
                                 TypeResolver resolver) {
        if (!preCompilation) {
            this.reloadSrcFingerPrints.addFingerPrint(source.getLocation().toPath());
        }

        try {
            String topLevelClassName = AstUtils.getTopLevelClassName(source.getAST());
            if (topLevelClassName == null) {
                return;
            }
            List<PluginAdapter> visitors = createPluginSourceVisitors(runPlugins, resolver, topLevelClassName);
            JavaSourceInfoCollector javaSourceInfoCollector = new JavaSourceInfoCollector(resolver);
            // Without the collector an R source yields no class infos.
            if (!isRClass(topLevelClassName)) {
                visitors.add(javaSourceInfoCollector);
            } else {
                this.cache.addJavaSourcePathToClassName(
                        source.getLocation().getAbsolutePath(),
                        topLevelClassName);
            }
            PluginAdapter multiVisitor = PluginMultiVisitor.of(visitors);

            multiVisitor.preProcess(source.getLocation());
            PrimaryVisitor pv = new PrimaryVisitor(multiVisitor);
            pv.visit(source.getAST(), null);
            multiVisitor.postProcess(source.getLocation());

            Set<String> previousClassNames = new HashSet<>(
                    this.cache.getClassNamesFromSourcePath(
                            source.getLocation().getAbsolutePath()));

            for (JavaSourceInfoCollector.ClassInfoWrapper wrapper : javaSourceInfoCollector.getAllClassInfos()) {
                previousClassNames.remove(wrapper.classInfo.getClassName());
                Collection<ClassInfoVisitor> pluginClassInfoVisitors = createClassInfoVisitors(prePlugins, wrapper.classInfo.getClassName());
                for (ClassInfoVisitor visitor : pluginClassInfoVisitors) {
                    visitor.visitClassInfo(wrapper.classInfo);
                    for (JavaParserFieldInfo fi : wrapper.fieldInfos) {
                        visitor.visitFieldInfo(fi);
                    }

                    for (JavaParserMethodInfo mi : wrapper.methodInfos) {
                        visitor.visitMethodInfo(mi);
                    }

                    for (JavaParserConstructorInfo ci : wrapper.constructorInfos) {
                        visitor.visitConstructorInfo(ci);
                    }
                }
                for (ClassInfoVisitor visitor : pluginClassInfoVisitors) {
                    visitor.postProcess();
                }

                this.cache.addJavaSourcePathToClassName(
                        source.getLocation().getAbsolutePath(),
                        wrapper.classInfo.getClassName());
            }

            // R sources collect no class infos, so every earlier class name would stay in
            // previousClassNames; skipping the removal check keeps them from being reported as
            // removed.
            if (!isRClass(topLevelClassName)) {
                handleRemovedClasses(previousClassNames);
            }
        } catch (Exception ex) {
            log.debug("failed source parsing of {}", source.getLocation());
            // do not attempt to recover this
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Matches names whose last '$' segment starts with one to four digits and has no '.', '/' or
     * '$' after them: "a.B$1" and "a.B$1Local" match, "a.B$Inner" and "a.B$1$Inner" do not,
     * because the part before the final '$' may not end in '$' and the trailing part may not
     * contain one.
     */
    private static final Pattern ANON_LOCAL_CLASS_PATTERN = Pattern.compile("(.*[^$])\\$([0-9][0-9]?[0-9]?[0-9]?)([^/.$]*)");

    /**
     * The indexOf check avoids running the regex on names without '$'; lambda and FragmentBuilder
     * names count as well.
     */
    public static boolean isAnnonomousOrLocalInner(String name) {
        boolean maybeInner = name.indexOf('$') > -1 && ANON_LOCAL_CLASS_PATTERN.matcher(name).matches();
        return maybeInner || isLambda(name)
                || isAndroidAnnotationsFragmentBuilder(name);
    }

    /**
     * Matches runtime lambda class names such as "a.B$$Lambda$1".
     */
    public static boolean isLambda(String name) {
        return name.contains("$$Lambda$");
    }

    public static boolean isAndroidAnnotationsFragmentBuilder(String name) {
        return name.endsWith("_$FragmentBuilder_");
    }

    private void logParserError(File p, ParseException pe, Charset encoding) throws IOException {
        if (pe.currentToken == null || pe.currentToken.beginLine < 0) {
            log.warn("Failed parsing {}, no context", p.getAbsolutePath());
            return;
        }

        List<String> lines = FileUtils.readLines(p, encoding);
        int start = Math.max(pe.currentToken.beginLine - 3, 0);
        int end = Math.min(Math.max(pe.currentToken.endLine + 2, pe.currentToken.beginLine + 2), lines.size());
        log.warn("Failed parsing {}, context:", p.getAbsolutePath());
        for (int i = start; i < end; i++) {
            log.warn("{}: {}", String.format(Locale.US, "% 4d", (i + 1)), lines.get(i));
        }
    }

    /**
     * Each file gets its own TypeResolver; plain sources go through visitJavaSource and generated
     * ones through visitAptJavaSource, both skipping files JavaSourceFile.shouldParse rejects.
     */
    private void incrementallyParseJavaSource(Set<File> sourceFiles, Set<File> aptSourceFiles,
                                              List<? extends Plugin> runPlugins, boolean preCompilation, Charset encoding) throws IOException {
        for (File file : sourceFiles) {
            if (JavaSourceFile.shouldParse(file)) {
                JavaSourceFile cu = parseJavaSource(file, encoding, true);
                visitJavaSource(cu, prePlugins, runPlugins, preCompilation, new TypeResolver(cache));
            }
        }

        for (File file : aptSourceFiles) {
            if (JavaSourceFile.shouldParse(file)) {
                JavaSourceFile cu = parseJavaSource(file, encoding, true);
                visitAptJavaSource(cu, preCompilation, new TypeResolver(cache));
            }
        }
    }

    /**
     * Post-compilation bytecode rescan. Only reloadable jars whose fingerprint changed are read,
     * and then every class in them is parsed; class files in directories are parsed only when
     * their own fingerprint changed. Fingerprints of class files not found under any scanned
     * directory are dropped afterwards.
     */
    private void incrementallyParseBytecode(List<File> classPath, CompilerInput input, Set<String> alreadyReCompiledClasses) throws IOException {
        Set<File> toScan = new HashSet<>();
        Set<File> jarsToScan = new HashSet<>();
        for (File path : classPath) {
            if (path.isDirectory()) {
                toScan.add(path);
                continue;
            }

            if (!path.getAbsolutePath().endsWith(".jar")) {
                continue;
            }

            if (isSystemLib(path)) {
                continue;
            }

            if (!input.getReloadableClassPath().contains(path)) {
                continue;
            }

            if (jarFingerPrints.fileChanged(path.toPath(), true)) {
                jarsToScan.add(path);
            }
        }

        for (File path : jarsToScan) {
            JarFile jar = new JarFile(path);
            try {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    if (jarEntry.isDirectory() || !jarEntry.getName().endsWith(".class")) {
                        continue;
                    }
                    InputStream is = jar.getInputStream(jarEntry);
                    try {
                        byte[] bytes = IOUtils.toByteArray(is);
                        parseBytecodeIfChanged(null, bytes, alreadyReCompiledClasses);
                    } finally {
                        is.close();
                    }
                }
            } finally {
                jar.close();
            }
        }

        // Every stored path starts as a removal candidate and is crossed off when its file is seen
        // during the scan.
        Set<String> previousClassFiles = new HashSet<>(this.reloadClassFingerPrints.getStoredFiles());

        for (File path : toScan) {
            Iterator<File> files = FileUtils.iterateFiles(path, new String[]{"class"}, true);
            while (files.hasNext()) {
                File f = files.next();
                if (f.isFile()) {
                    parseBytecodeIfChanged(f, null, alreadyReCompiledClasses);
                    previousClassFiles.remove(f.getAbsolutePath());
                }
            }
        }

        // drop the fingerprints of class files that no longer exist
        if (!previousClassFiles.isEmpty()) {
            for (String removedClassFile : previousClassFiles) {
                log.trace("removing class finger print for {}", removedClassFile);
                this.reloadClassFingerPrints.removeFingerPrint(removedClassFile);
            }
        }
    }

    /**
     * Reparses one class when its file fingerprint changed, or always when bytes come from a jar.
     * Unlike the initial parse it updates the existing class node, adds the name to
     * alreadyReCompiledClasses and treats every exception, including read errors, as fatal.
     */
    private void parseBytecodeIfChanged(File file, byte[] bytes, Set<String> alreadyReCompiledClasses) {
        try {
            if (file != null) {
                if (!this.reloadClassFingerPrints.fileChanged(file.toPath(), true)) {
                    return;
                }
                bytes = FileUtils.readFileToByteArray(file);
            }

            ClassReader cr = new ClassReader(bytes);
            String className = cr.getClassName().replace('/', '.');
            String superName = cr.getSuperName();
            if ("java.lang.Object".equals(className)) {
                return;
            }
            if (superName == null) {
                // Default given in slash form because it is converted to dots below together with
                // real superclass names.
                superName = "java/lang/Object";
            }
            if (file != null) {
                this.cache.addClassPathFromClassName(className, file);
            }
            log.trace("updating class node for {}", className);
            this.cache.updateClassNode(className, superName.replace('/', '.'), cr.getInterfaces());
            alreadyReCompiledClasses.add(className);

            ConstantPoolReader.readConstantPool(cr, this.dependencyPlugin);
            ClassVisitor cv = chainBytecodePluginVisitors(null, className, this.postPlugins);
            cr.accept(cv, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
        } catch (Exception ex) {
            log.warn("Exception while parsing bytecode", ex);
            throw new RuntimeException(ex);
        }

    }

    private Collection<ClassInfoVisitor> createClassInfoVisitors(List<AnnotationProcessorPlugin> runPlugins, String className) {
        List<ClassInfoVisitor> result = new ArrayList<>();
        for (AnnotationProcessorPlugin plugin : runPlugins) {
            ClassInfoVisitor visitor = plugin.createClassInfoVisitor(className);
            if (visitor != null) {
                result.add(visitor);
            }
        }
        return result;
    }

    private List<PluginAdapter> createPluginSourceVisitors(List<? extends Plugin> runPlugins, TypeResolver resolver, String topLevelClassName) {
        List<PluginAdapter> visitors = new ArrayList<>();
        for (Plugin plugin : runPlugins) {
            PluginAdapter visitor = plugin.createSourceVisitor(resolver, topLevelClassName);
            if (visitor != null) {
                visitors.add(visitor);
            }
        }
        return visitors;
    }

    private List<ClassInfoVisitor> createAptClassInfoVisitors(List<AnnotationProcessorPlugin> runPlugins, String className) {
        List<ClassInfoVisitor> result = new ArrayList<>();
        for (AnnotationProcessorPlugin plugin : runPlugins) {
            ClassInfoVisitor visitor = plugin.createAptSourceVisitor(className);
            if (visitor != null) {
                result.add(visitor);
            }
        }
        return result;
    }

    /**
     * Builds the visitor chain: each plugin may build its visitor from the one built so far, and a
     * null return leaves the chain as it was. With plugins P1 and P2 the shape is
     * ClassToSourceFileVisitor(P2(P1(null))), so ClassToSourceFileVisitor is outermost and
     * receives each event first.
     */
    private ClassVisitor chainBytecodePluginVisitors(ClassVisitor cv, String className, List<IncrementalCompilerPlugin> runPlugins) {
        for (IncrementalCompilerPlugin plugin : runPlugins) {
            ClassVisitor visitor = plugin.createBytecodeVisitor(cv, className);
            if (visitor != null) {
                cv = visitor;
            }
        }
        cv = new ClassToSourceFileVisitor(cv, className, this.cache);
        return cv;
    }

    /**
     * Only a file named exactly rt.jar counts, in any directory.
     */
    private boolean isSystemLib(File path) {
        return path.getName().equals("rt.jar");
    }

    /**
     * Any name containing '$' counts.
     */
    private boolean isInner(String name) {
        return name.indexOf('$') > -1;
    }

    /**
     * Snapshot for serialization, synchronized like compile so another thread cannot take it while
     * a build runs. Processor arguments come from the current input, and plugin entries are keyed
     * as initPluginsFromWire expects: annotation-processor plugins by their type's toString, post
     * plugins by getId. The capacity hint uses the size of plugins, which holds both groups.
     */
    synchronized IncrementalData toWire() {
        IncrementalData.Builder data = new IncrementalData.Builder();
        data.jarFingerPrints(this.jarFingerPrints.toWire());
        data.classFingerPrints(this.classFingerPrints.toWire());
        data.srcFingerPrints(this.srcFingerPrints.toWire());
        data.previousClassFingerPrints(this.previousClassFingerPrints.toWire());
        data.cache(this.cache.toWire());
        data.procSources(new ArrayList<>(this.procSources));
        data.previousNonReloadableJars(new ArrayList<>(this.previousNonReloadableJars));

        // the proc args are saved as a list of key/value pairs
        List<StringPair> procArguments = new ArrayList<>(input.getProcessorArguments().size());
        for (Map.Entry<String, String> entry : input.getProcessorArguments().entrySet()){
            procArguments.add(new StringPair(entry.getKey(), entry.getValue()));
        }
        data.procArguments(procArguments);

        List<PluginData> wirePlugins = new ArrayList<>(this.plugins.size());
        for (AnnotationProcessorPlugin plugin : prePlugins) {
            wirePlugins.add(new PluginData(plugin.getType().toString(), ByteString.of(plugin.toWire())));
        }
        for (IncrementalCompilerPlugin plugin : this.postPlugins) {
            wirePlugins.add(new PluginData(plugin.getId(), ByteString.of(plugin.toWire())));
        }
        data.plugins(wirePlugins);
        return data.build();
    }

    /**
     * Returns sources the parser accepts whose working fingerprint reports a change; preCompile
     * true passes false to fileChanged and preCompile false passes true.
     */
    private Set<File> changedSources(Set<File> sources, boolean preCompile) {
        Set<File> changedSources = new HashSet<>();
        for (File file : sources) {
            if (JavaSourceFile.shouldParse(file)) {
                if (this.reloadSrcFingerPrints.fileChanged(file.toPath(), !preCompile)) {
                    changedSources.add(file);
                }
            }
        }
        return changedSources;
    }

    /**
     * Stored source fingerprints minus generated sources minus current inputs. Example: stored
     * {A.java, B.java, Gen.java}, procSources {Gen.java} and inputs {A.java} give {B.java}.
     */
    private Set<String> deletedSources(CompilerInput input) {
        Set<String> removedSources = new HashSet<>(this.reloadSrcFingerPrints.getStoredFiles());

        // remove proc sources from the list of removed files
        removedSources.removeAll(procSources);

        // remove existing source files from the list of deleted files
        for (File file : input.getSourceFiles()) {
            removedSources.remove(file.getAbsolutePath());
        }

        return removedSources;
    }

    /**
     * Matches by suffix: "com.app.R$layout" and "com.app.R" are R classes, "com.app.R$foo" is not.
     */
    public static boolean isRClass(String name) {
        return (name.endsWith("R$anim"))
                || (name.endsWith("R$animator"))
                || (name.endsWith("R$array"))
                || (name.endsWith("R$attr"))
                || (name.endsWith("R$bool"))
                || (name.endsWith("R$color"))
                || (name.endsWith("R$dimen"))
                || (name.endsWith("R$drawable"))
                || (name.endsWith("R$fraction"))
                || (name.endsWith("R$id"))
                || (name.endsWith("R$integer"))
                || (name.endsWith("R$interpolator"))
                || (name.endsWith("R$layout"))
                || (name.endsWith("R$menu"))
                || (name.endsWith("R$mipmap"))
                || (name.endsWith("R$plurals"))
                || (name.endsWith("R$raw"))
                || (name.endsWith("R$string"))
                || (name.endsWith("R$style"))
                || (name.endsWith("R$styleable"))
                || (name.endsWith("R$transition"))
                || (name.endsWith("R$xml"))
                || isRRootClass(name);
    }

    /**
     * Compares the text after the last dot; a name with no dot is compared whole, so "R" itself
     * counts.
     */
    private static boolean isRRootClass(String name) {
        String simpleName = name.substring(name.lastIndexOf(".") + 1);
        return simpleName.equals("R");
    }

}
