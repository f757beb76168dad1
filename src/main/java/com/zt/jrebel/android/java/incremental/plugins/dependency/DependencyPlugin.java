/*
 * Decides which classes must be recompiled after an incremental compile by comparing per-class API
 * fingerprints at three visibility levels and following a reverse dependency map. Bytecode
 * visitors chained in createBytecodeVisitor feed this plugin. getClassesToRecompile compares the
 * collected fingerprints with the hashes on cached class nodes and keeps the old hashes, so
 * restoreOnBuildFailure can put them back. Before recompiling, wipeClassFilesForSource moves a
 * source's class files into a restore directory; commitOnSuccess moves fresh output into place,
 * and on failure the backups return. commit and rollBack both discard per-round state, but the
 * dependency map persists and toWire serializes it.
 */
package com.zt.jrebel.android.java.incremental.plugins.dependency;

import com.zt.jrebel.android.java.incremental.APIHash;
import com.zt.jrebel.android.java.incremental.ClassNode;
import com.zt.jrebel.android.java.incremental.FileChangeHandler;
import com.zt.jrebel.android.java.incremental.JavaIncrementalCompiler;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.plugins.AbstractCompilerPlugin;
import com.zt.jrebel.java.incremental.StringListPair;
import com.zt.shaded.okio.ByteString;
import com.zt.shaded.org.objectweb.asm.ClassVisitor;
import com.zt.shaded.org.objectweb.asm.Type;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DependencyPlugin extends AbstractCompilerPlugin {

    private final static Logger log = LoggerFactory.getLogger(DependencyPlugin.class);

    public final static String ID = "dependency";

    private final ParserCache cache;
    /**
     * Fingerprints gathered during the current round, keyed by class name. Together with the next
     * two maps, they are emptied by clearRecompileState.
     */
    private final Map<String, String> initialPublicFingerPrints = new HashMap<>();
    private final Map<String, String> initialProtectedFingerPrints = new HashMap<>();
    private final Map<String, String> initialPackagePrivateFingerPrints = new HashMap<>();
    /**
     * Classes whose files were wiped with remove set; getClassesToRecompile treats them as public
     * API changes.
     */
    private final Set<String> removedClassNames = new HashSet<>();
    /**
     * Maps each wiped class file's real output location to its backup under the restore directory,
     * so restoreOnBuildFailure can move it back.
     */
    private final Map<Path, Path> removedClassesForRecompilation = new HashMap<>();
    /**
     * Reverse dependency map: the key is a referenced class name and the value is the set of
     * classes referencing it. It is the only state that survives clearRecompileState and the only
     * state written by toWire.
     */
    private final Map<String, Set<String>> dependencies = new HashMap<>();

    /**
     * Previous hashes replaced in findChangedAPIs, each with its node and kind, used to revert the
     * cache on build failure.
     */
    private Set<APIHashHolder> oldAPIHashes = new HashSet<>();


    public DependencyPlugin(ParserCache cache) {
        this.cache = cache;
    }

    /**
     * Restores only the dependency map from bytes; all per-round state starts empty, as with the
     * other constructor.
     */
    public DependencyPlugin(ParserCache cache, ByteString bytes) throws IOException {
        final DependencyPluginData dependencyPluginData = DependencyPluginData.ADAPTER.decode(bytes);
        this.cache = cache;
        for (StringListPair pair : dependencyPluginData.dependencies) {
            dependencies.put(pair.key, new HashSet<>(pair.values));
        }
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void commit() {
        clearRecompileState();
    }

    @Override
    public void rollBack() {
        clearRecompileState();
    }


    /**
     * Resets everything collected for one recompile round while keeping the dependency map.
     */
    private void clearRecompileState() {
        initialPublicFingerPrints.clear();
        initialPackagePrivateFingerPrints.clear();
        initialProtectedFingerPrints.clear();
        removedClassNames.clear();
        removedClassesForRecompilation.clear();
        oldAPIHashes.clear();
    }

    @Override
    public ClassVisitor createBytecodeVisitor(ClassVisitor cv, String name) {
        // The returned visitor is the dependency visitor, wrapping the fingerprint visitor, which
        // wraps the caller's cv.
        cv = new FingerprintBytecodeVisitor(this, cv, name);
        cv = new SimpleDependencyVisitor(this, cv, name);
        return cv;
    }

    /**
     * For every class compiled from sourcePath, moves its class file into classesRestoreDir at the
     * name-derived path, e.g. a.b.C goes to a/b/C.class, and records the pair for restoring. With
     * remove set, the class name also counts as removed. Classes without a cached path, or whose
     * file is absent, are skipped. An IO error is only logged and the loop goes on.
     */
    public void wipeClassFilesForSource(String sourcePath, boolean remove, Path classesRestoreDir, Path realClassOutput, Path secondaryOutput) {
        for (String className : cache.getClassNamesFromSourcePath(sourcePath)) {
            String filePath = cache.getClassPathFromClassName(className);
            if (filePath != null) {
                try {
                    Path path = Paths.get(filePath);
                    // The cached path is expected under secondaryOutput; it is re-rooted so the
                    // file is taken from the real output.
                    path = toRealOutput(path, realClassOutput, secondaryOutput);
                    if (Files.exists(path)) {
                        if (remove) {
                            removedClassNames.add(className);
                        }

                        Path tmpPath = classesRestoreDir.resolve(className.replace('.', '/') + ".class");
                        if (tmpPath != null) {
                            Files.createDirectories(tmpPath.getParent());
                            Files.move(path, tmpPath);  // Backup the class file from original location
                            removedClassesForRecompilation.put(path, tmpPath);
                            log.trace("deleting .class before recompilation {}", path.toFile().getAbsolutePath());
                        }
                    }
                } catch (IOException ex) {
                    log.debug("failed to delete class file {} for removed source {}", filePath, sourcePath);
                }
            }
        }
    }

    /**
     * Re-roots a path, e.g. secondary/x/A.class becomes real/x/A.class; both roots must be of the
     * same kind (absolute or relative) for relativize to work.
     */
    private Path toRealOutput(Path path, Path realClassOutput, Path secondaryOutput) {
        return realClassOutput.resolve(secondaryOutput.relativize(path));
    }

    /**
     * Moves each file under secondaryOutput to the same relative spot under classesOutput,
     * replacing existing files, and fingerprints each moved file. An IO error stops the walk and
     * is rethrown as IllegalStateException, and files already moved stay moved.
     */
    public void commitOnSuccess(final Path classesOutput, final Path secondaryOutput, final FileChangeHandler fileChangeHandler) {
        try {
            Files.walkFileTree(secondaryOutput, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) throws IOException {
                    Path finalOutputPath = classesOutput.resolve(secondaryOutput.relativize(file));
                    Files.createDirectories(finalOutputPath.getParent());
                    Files.move(file, finalOutputPath, StandardCopyOption.REPLACE_EXISTING);
                    log.trace("restore class finger print for {}", finalOutputPath.toFile().getAbsolutePath());
                    fileChangeHandler.addFingerPrint(finalOutputPath);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            throw new IllegalStateException("failed producing resulting file in output!", ex);
        }
    }

    /**
     * Undoes wipeClassFilesForSource and the hash updates. Each backup replaces whatever now sits
     * at its original path and is fingerprinted again; one failed restore is logged and the others
     * continue. Then every API hash changed in findChangedAPIs is written back.
     */
    public void restoreOnBuildFailure(FileChangeHandler classFingerPrints) {

        for (Path path : removedClassesForRecompilation.keySet()) {
            try {
                // The failed build may have left a new file here, which would make the move below
                // fail.
                if (Files.exists(path)) {
                    Files.delete(path);
                }
                Files.move(removedClassesForRecompilation.get(path), path);
                classFingerPrints.addFingerPrint(path);
            } catch (IOException ex) {
                log.debug("failed to restore class file {}", path.toFile().getAbsolutePath());
            }
        }

        for (APIHashHolder holder : oldAPIHashes) {
            holder.node().updateAPIHash(holder.value(), holder.kind());
        }
        oldAPIHashes.clear();
    }

    /**
     * Builds the recompile set in three passes of shrinking reach. A public change, or a removed
     * class, adds all of its dependents. A protected change adds only dependents in the same
     * package or directly related by class hierarchy. A package-private change adds only
     * dependents in the same package. addedDeps makes later passes skip classes an earlier, wider
     * pass already handled.
     */
    @Override
    public Set<String> getClassesToRecompile() {
        final Set<String> toRecompile = new HashSet<>();

        // This also stores the new public hashes on the cached nodes, and every subtype of a
        // changed class is included.
        Set<String> changedPublicAPIs = findChangedAPIs(initialPublicFingerPrints, APIHash.FingerPrintKind.PUBLIC);

        if (!removedClassNames.isEmpty()) {
            log.debug("Changed public API due to removed classes {}", Arrays.toString(removedClassNames.toArray()));
            // A removed class counts as a public API change, so all classes that referenced it are
            // recompiled.
            changedPublicAPIs.addAll(removedClassNames);
        }

        Set<String> changedProtectedAPIs = findChangedAPIs(initialProtectedFingerPrints, APIHash.FingerPrintKind.PROTECTED);
        Set<String> changedPackagePrivateAPIs = findChangedAPIs(initialPackagePrivateFingerPrints, APIHash.FingerPrintKind.PACKAGEPRIVATE);

        Set<String> addedDeps = new HashSet<>();
        for (String className : changedPublicAPIs) {
            addedDeps.add(className);
            final Set<String> deps = dependencies.get(className);
            if (deps != null) {
                log.debug("{} has changed public API, adding for recompilation {}", className, Arrays.toString(deps.toArray()));
                toRecompile.addAll(deps);
            }
        }

        for (String className : changedProtectedAPIs) {
            if (addedDeps.contains(className))
                continue;
            addedDeps.add(className);
            final Set<String> deps = dependencies.get(className);
            if (deps != null) {
                log.debug("{} has changed protected API", className);
                for (String potential : deps) {
                    // Example: a protected change in a.B reaches a.C by package, and reaches x.D
                    // only if one of the two lists the other among its non-interface supertypes.
                    if (isSamePackage(className, potential) || isSameHierarchy(className, potential)) {
                        log.debug("adding for recompilation {}", potential);
                        toRecompile.add(potential);
                    }
                }
            }
        }

        // Nothing is added to addedDeps here, since no pass follows.
        for (String className : changedPackagePrivateAPIs) {
            if (addedDeps.contains(className))
                continue;

            final Set<String> deps = dependencies.get(className);
            if (deps != null) {
                log.debug("{} has changed package private API", className);
                for (String potential : deps) {
                    if (isSamePackage(className, potential)) {
                        log.debug("adding for recompilation {}", potential);
                        toRecompile.add(potential);
                    }
                }
            }
        }
        log.debug("Recompile deps from dependency plugin {}", toRecompile.size());
        return toRecompile;
    }

    /**
     * For each collected fingerprint, looks up the cached node, keeps its current hash of this
     * kind and stores the new one. A class whose hash changed is reported and its old hash saved
     * for rollback. Afterwards, all subtypes of each changed class are reported too. A class
     * missing from the cache throws IllegalStateException.
     */
    private Set<String> findChangedAPIs(final Map<String, String> fingerPrints, final APIHash.FingerPrintKind fingerPrintKind) throws IllegalStateException {
        Set<String> changedAPIs = new HashSet<>();
        for (Map.Entry<String, String> entry : fingerPrints.entrySet()) {
            String className = entry.getKey();
            String fingerPrint = entry.getValue();
            ClassNode node = cache.getClassNode(className);
            if (node == null) {
                throw new IllegalStateException("Class node cannot be null for class name " + className);
            }
            String oldAPIHash = node.getAPIHash(fingerPrintKind);
            boolean changedAPI = node.updateAPIHash(fingerPrint, fingerPrintKind);
            if (changedAPI) {
                // oldAPIHash was read before the update, so restoreOnBuildFailure writes back the
                // value held at the start of the round.
                oldAPIHashes.add(new APIHashHolder(node, oldAPIHash, fingerPrintKind));
                changedAPIs.add(className);
            }
        }
        Set<String> subTypes = new HashSet<>();
        for (String changed : changedAPIs) {
            ClassNode changedNode = cache.getClassNode(changed);
            if (changedNode != null) {
                for (ClassNode subNode : changedNode.getAllSubNodes()) {
                    subTypes.add(subNode.getName());
                }
            }
        }

        changedAPIs.addAll(subTypes);
        return changedAPIs;
    }

    /**
     * Seeds the cached nodes with the fingerprints of each kind from the initial pass, without
     * recording changes or old hashes, so this step cannot be rolled back. A class missing from
     * the cache throws IllegalStateException.
     */
    @Override
    public void initialPostProcess() {

        for (Map.Entry<String, String> entry : initialPublicFingerPrints.entrySet()) {
            String className = entry.getKey();
            String fingerPrint = entry.getValue();
            ClassNode node = cache.getClassNode(className);
            if (node == null) {
                throw new IllegalStateException("Class node cannot be null here!");
            }
            node.updateAPIHash(fingerPrint, APIHash.FingerPrintKind.PUBLIC);
        }

        for (Map.Entry<String, String> entry : initialProtectedFingerPrints.entrySet()) {
            String className = entry.getKey();
            String fingerPrint = entry.getValue();
            ClassNode node = cache.getClassNode(className);
            if (node == null) {
                throw new IllegalStateException("Class node cannot be null here!");
            }
            node.updateAPIHash(fingerPrint, APIHash.FingerPrintKind.PROTECTED);
        }

        for (Map.Entry<String, String> entry : initialPackagePrivateFingerPrints.entrySet()) {
            String className = entry.getKey();
            String fingerPrint = entry.getValue();
            ClassNode node = cache.getClassNode(className);
            if (node == null) {
                throw new IllegalStateException("Class node cannot be null here!");
            }
            node.updateAPIHash(fingerPrint, APIHash.FingerPrintKind.PACKAGEPRIVATE);
        }
    }

    @Override
    public byte[] toWire() {
        // Each map entry becomes a key paired with a list copy of its dependent set.
        List<StringListPair> list = new ArrayList<>();
        for (String key : dependencies.keySet()) {
            list.add(new StringListPair(key, new ArrayList<>(dependencies.get(key))));
        }

        return new DependencyPluginData.Builder()
                .dependencies(list)
                .build()
                .encode();
    }

    /**
     * A later call for the same class replaces the earlier fingerprint; the two methods below
     * behave the same way.
     */
    void addInitialPublicFingerPrint(String className, String fingerPrint) {
        initialPublicFingerPrints.put(className, fingerPrint);
    }

    void addInitialProtectedFingerPrint(String className, String fingerPrint) {
        initialProtectedFingerPrints.put(className, fingerPrint);
    }

    void addInitialPacakgePrivateFingerPrint(String className, String fingerPrint) {
        initialPackagePrivateFingerPrints.put(className, fingerPrint);
    }

    public void registerDependency(String dependentClassName, Type type) {
        registerDependency(type, dependentClassName, dependencies);
    }

    /**
     * Records that dependentClassName refers to type. Skipped are primitive types, whose
     * descriptor is one character such as I; non-reloadable classes; R classes when the cache
     * ignores their API; and self references.
     */
    private void registerDependency(Type type, String dependentClassName, Map<String, Set<String>> map) {
        final String className = type.getClassName();
        if (type.getDescriptor().length() == 1 || cache.isNonReloadableClass(className)
                || (JavaIncrementalCompiler.isRClass(className) && cache.ignoreRClassAPI()) || dependentClassName.equals(className)) {

            return;
        }

        // Creates the set on first use; being a set, repeated references store a dependent once.
        Set<String> deps = map.get(className);
        if (deps == null) {
            deps = new HashSet<>();
            map.put(className, deps);
        }
        deps.add(dependentClassName);
    }

    /**
     * Removes className as a dependent everywhere; keys whose sets become empty stay in the map.
     */
    public void deRegisterDependencies(String className) {
        for (Set<String> set : dependencies.values()) {
            set.remove(className);
        }
    }


    /**
     * Compares the text before the last dot, e.g. a.b.C and a.b.D share a.b, while a.b.C and
     * a.bc.D do not.
     */
    private boolean isSamePackage(String className, String potential) {
        int classNameDot = className.lastIndexOf('.');
        int potentialDot = potential.lastIndexOf('.');
        if (classNameDot == -1 || potentialDot == -1) {
            // at least one class is in the default package; they share a package only if both are.
            if (classNameDot != -1 || potentialDot != -1) {
                return false;
            }
            return true;
        }


        String classNamePckg = className.substring(0, className.lastIndexOf('.'));
        String potentialPckg = potential.substring(0, potential.lastIndexOf('.'));
        return classNamePckg.equals(potentialPckg);
    }

    /**
     * True when either class lists the other among its non-interface supertypes; a class unknown
     * to the cache counts as unrelated.
     */
    private boolean isSameHierarchy(final String changedClass, final String dependent) {
        ClassNode changedNode = cache.getClassNode(changedClass);
        ClassNode dependentNode = cache.getClassNode(dependent);
        if (changedNode != null && dependentNode != null) {
            Set<String> changedSuperTypes = changedNode.getSuperTypesNoInterfaces();
            Set<String> dependentSuperTypes = dependentNode.getSuperTypesNoInterfaces();
            return changedSuperTypes.contains(dependent) || dependentSuperTypes.contains(changedClass);
        }
        return false;
    }
}
