/*
 * Extends hierarchy-based tracking with AndroidAnnotations specifics: a second marker set for
 * enhanced components, a two-way map of injection dependencies, and the processor options used to
 * name generated files. Class scanning runs through a combined visitor whose
 * AndroidAnnotationsVisitor half receives this plugin and enhancedComponents, and registerDeps
 * keeps both dependency maps in step. getExtraClassesToRecompile reads the forward map to add the
 * injecting classes of any component that lost its mark. commit and rollBack reach both marker
 * sets, and toWire stores the maps as lists that the private constructor turns back into sets and
 * lists.
 */
package com.zt.jrebel.android.java.incremental.plugins.androidannotations;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.MultiClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMetaData;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.hierarchy.HierarchyPlugin;
import com.zt.jrebel.android.java.incremental.plugins.parceler.AndroidAnnotationsPluginData;
import com.zt.jrebel.java.incremental.StringListPair;
import com.zt.shaded.okio.ByteString;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class AndroidAnnotationsPlugin extends HierarchyPlugin {

    static final Logger log = LoggerFactory.getLogger(AndroidAnnotationsPlugin.class);
    /**
     * Mapping from class -> classes that need to be recompiled is class is changed because of
     * injection.
     */
    private final Map<String, Set<String>> injectionDependencies;
    /**
     * Mapping from a class -> list of classes that need to be injected in this class
     */
    private final Map<String, List<String>> reverseInjectionDependencies;
    /**
     * Components that we are going to enhance upon recompilation.
     */
    private final MarkedClassManager enhancedComponents;
    /**
     * Options that android-annotations processor got with this key.
     */
    private final Map<String, String> processorArguments;
    /**
     * Custom android-annotations processor parameters. If any of those are changed, then all files
     * need to be recompiled.
     */
    private static String[] customProcessorArguments = new String[] {
            "trace",
            "androidManifestFile",
            "resourcePackageName",
            "logFile",
            "logLevel",
            "logAppenderConsole",
            "logAppenderFile",
            "threadControl",
            "classSuffix",
            "generateFinalClasses",
            "library",
            "encoding"
    };

    /**
     * Marks come from any annotation under org.androidannotations plus the single exact TargetApi
     * name.
     */
    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.union(AnnotationMatchers.prefix
            ("org.androidannotations."), AnnotationMatchers.specific("android.annotation.TargetApi"));

    public AndroidAnnotationsPlugin(ParserCache cache, Map<String, String> processorArguments) {
        super(cache, new MarkedClassManager());
        this.processorArguments = processorArguments;
        injectionDependencies = new HashMap<>();
        reverseInjectionDependencies = new HashMap<>();
        enhancedComponents = new MarkedClassManager();
    }

    /**
     * Rebuilds state from decoded wire data. Each stored list becomes a new HashSet in the forward
     * map, so duplicates collapse, and a new ArrayList in the reverse map. processorArguments are
     * not part of the wire data and have to be passed in again.
     */
    private AndroidAnnotationsPlugin(ParserCache cache, Map<String, String> processorArguments,
                                     AndroidAnnotationsPluginData data) throws IOException {
        super(cache, data.markedClasses, data.metadata);
        this.processorArguments = processorArguments;
        injectionDependencies = new HashMap<>(data.injectionDependencies.size());
        enhancedComponents = new MarkedClassManager(data.enhancedClasses);
        for (StringListPair injectionDependency : data.injectionDependencies) {
            injectionDependencies.put(injectionDependency.key, new HashSet(injectionDependency.values));
        }
        reverseInjectionDependencies = new HashMap<>(data.reverseInjectionDependencies.size());
        for (StringListPair revInjectionDependency : data.reverseInjectionDependencies) {
            reverseInjectionDependencies.put(revInjectionDependency.key, new ArrayList(revInjectionDependency
                    .values));
        }
    }

    public static AndroidAnnotationsPlugin deserialize(ParserCache cache, Map<String, String> processorArguments,
                                                       ByteString data) throws IOException {
        return new AndroidAnnotationsPlugin(cache, processorArguments,
                AndroidAnnotationsPluginData.ADAPTER.decode(data));
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.ANDROID_ANNOTATIONS;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    @Override
    @Nullable
    public ClassInfoVisitor createClassInfoVisitor(String className) {
        // Both visitors see the same class: the superclass one keeps the hierarchy marks, while
        // AndroidAnnotationsVisitor gets the enhanced set and this plugin.
        return new MultiClassInfoVisitor(super.createClassInfoVisitor(className),
                new AndroidAnnotationsVisitor(className, enhancedComponents, this));
    }

    @Override
    public boolean isActivated() {
        // Either marker set being active is enough.
        return super.isActivated() || enhancedComponents.isActivated();
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        Set<String> ret = new HashSet<>(super.getExtraClassesToRecompile(changedClasses));
        // Example: if component B lost its mark and injectionDependencies holds B -> {A, C}, then
        // A and C join what the superclass already returned. An unmarked class with no entry adds
        // nothing.
        for (String unmarkedClass : enhancedComponents.getUnmarkedClasses()) {
            Set<String> deps = injectionDependencies.get(unmarkedClass);
            if (deps != null) {
                ret.addAll(deps);
            }
        }
        return ret;
    }

    @Nullable
    @Override
    protected DeleteSpec getDeleteSpec(String className) {
        // With no classSuffix option the default "_" is used, so for class Foo the spec is built
        // from Foo and "_".
        String classSuffix = processorArguments.get("classSuffix");
        if (classSuffix == null) {
            classSuffix = "_";
        }
        return constructDeleteSpec(className, classSuffix);
    }

    @Override
    public boolean recomileOnProcessorArgsChanges(List<String> changedArguments) {
        // One listed key among the changed names is enough; changed keys not in the list never
        // return true here.
        for (String key : customProcessorArguments) {
            if (changedArguments.contains(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void commit() {
        // Both marker sets are committed together so they reflect the same round.
        super.commit();
        enhancedComponents.commit();
    }

    @Override
    public void rollBack() {
        super.rollBack();
        // Both marker sets are rolled back together, matching commit.
        enhancedComponents.rollBack();
    }

    /**
     * Replaces the recorded dependencies of className. Example: with an old reverse entry [B, D]
     * and new deps [B, C], className is first removed from the sets of B and D, then the reverse
     * entry becomes [B, C] and className is added to the sets of B and C, creating the set for C
     * if none exists. The deps list is stored as passed, not copied.
     */
    void registerDeps(String className, List<String> deps) {
        log.debug("Registering dependencies {} -> {}", deps, className);
        List<String> revDeps = reverseInjectionDependencies.get(className);
        if (revDeps != null) {
            for (String revDep : revDeps) {
                Set<String> injDeps = injectionDependencies.get(revDep);
                if (injDeps != null) {
                    injDeps.remove(className);
                }
            }
        }

        reverseInjectionDependencies.put(className, deps);
        for (String dep : deps) {
            Set<String> injDeps = injectionDependencies.get(dep);
            if (injDeps == null) {
                injDeps = new HashSet<>();
                injectionDependencies.put(dep, injDeps);
            }
            injDeps.add(className);
        }
    }

    @Override
    public byte[] toWire() {
        AndroidAnnotationsPluginData.Builder data = new AndroidAnnotationsPluginData.Builder();
        data.markedClasses(getMarkedClasses().toWire());
        data.enhancedClasses(enhancedComponents.toWire());
        data.metadata(AnnotationMetaData.metaDataToWire(metadata));
        // Sets are copied into lists for the wire format; their order follows HashSet iteration
        // and carries no meaning.
        List<StringListPair> injectionDependencies = new ArrayList<>(this.injectionDependencies.size());
        for (Map.Entry<String, Set<String>> injectionDep : this.injectionDependencies.entrySet()) {
            injectionDependencies.add(new StringListPair(injectionDep.getKey(), new ArrayList<String>
                    (injectionDep.getValue())));
        }
        data.injectionDependencies(injectionDependencies);
        List<StringListPair> revInjectionDependencies = new ArrayList<>(this.reverseInjectionDependencies.size());
        for (Map.Entry<String, List<String>> revInjectionDep : this.reverseInjectionDependencies.entrySet()) {
            // Reverse lists are written as they are held, without copying.
            revInjectionDependencies.add(new StringListPair(revInjectionDep.getKey(), revInjectionDep.getValue()));
        }
        data.reverseInjectionDependencies(revInjectionDependencies);
        return data.build().encode();
    }
}
