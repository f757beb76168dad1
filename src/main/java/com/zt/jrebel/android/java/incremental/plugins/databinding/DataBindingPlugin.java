/*
 * Wires data binding annotations into the hierarchy tracking: any annotation under
 * android.databinding marks a class, and HierarchyPlugin does the marking. Both constructors only
 * hand HierarchyPlugin its state, either empty or restored from saved bytes.
 * getExtraClassesToRecompile widens every build to all globally marked classes. getDeleteSpec opts
 * out of per-class deletes, and recomileOnProcessorArgsChanges reports a change to any data
 * binding argument.
 */
package com.zt.jrebel.android.java.incremental.plugins.databinding;

import com.zt.jrebel.android.java.incremental.AnnotationProcessorType;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.DeleteSpec;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;
import com.zt.jrebel.android.java.incremental.plugins.hierarchy.HierarchyPlugin;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Plugin for data binding. Its processor builds BR from the Bindable members and the layout
 * bindings from the binding adapters and conversions of its run, together with the build info
 * class AGP generates (annotated BindingBuildInfo, rewritten when layouts change), so a change to
 * one marked class brings in every marked class. The processor rewrites all its outputs on each
 * run: no file is deleted per class, and the processor arguments and output folder the compiler
 * passes are not needed beyond the argument names.
 */
public class DataBindingPlugin extends HierarchyPlugin {

    /**
     * Prefix match, so any annotation type in that package marks a class, whatever its simple
     * name.
     */
    private static final AnnotationMatcher ANNOTATION_MATCHER = AnnotationMatchers.prefix("android.databinding.");
    /**
     * Processor option keys share the annotation package prefix, so one string serves both checks.
     */
    private static final String ARGUMENT_PREFIX = "android.databinding.";

    public DataBindingPlugin(ParserCache cache, Map<String, String> processorArguments, Path procOutput) {
        super(cache, new MarkedClassManager());
    }

    public DataBindingPlugin(ParserCache cache, Map<String, String> processorArguments, ByteString data,
                             Path procOutput) throws IOException {
        super(cache, data);
    }

    @Override
    public AnnotationProcessorType getType() {
        return AnnotationProcessorType.DATABINDING;
    }

    @Override
    protected AnnotationMatcher getAnnotationMatcher() {
        return ANNOTATION_MATCHER;
    }

    @Override
    public Set<String> getExtraClassesToRecompile(Set<String> changedClasses) {
        // Copies the parent's answer before adding to it, so the set the parent returned is not
        // changed here.
        Set<String> ret = new HashSet<>(super.getExtraClassesToRecompile(changedClasses));
        ret.addAll(getMarkedClasses().getGloballyMarkedClasses());
        // Classes already in the build are dropped: for changed {A} and marked {A, B}, only B is
        // added on top of the parent's extras.
        ret.removeAll(changedClasses);
        return ret;
    }

    @Nullable
    @Override
    protected DeleteSpec getDeleteSpec(String className) {
        // Null for every class name, as no generated file belongs to a single class here.
        return null;
    }

    /**
     * The data binding arguments (module package, minimum API, layout info and output folders)
     * shape every generated file.
     */
    @Override
    public boolean recomileOnProcessorArgsChanges(List<String> changedArguments) {
        // One matching key is enough; an empty list returns false.
        for (String key : changedArguments) {
            if (key.startsWith(ARGUMENT_PREFIX)) {
                return true;
            }
        }
        return false;
    }
}
