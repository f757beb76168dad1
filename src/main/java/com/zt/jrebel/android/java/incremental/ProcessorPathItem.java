/*
 * Pairs a processor path element with the processor class names found there; create copies the
 * list into a set, dropping duplicates.
 */
package com.zt.jrebel.android.java.incremental;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class ProcessorPathItem {

    abstract File path();

    abstract Set<String> processors();

    public static ProcessorPathItem create(File path, List<String> processors) {
        return new AutoValue_ProcessorPathItem(path, new HashSet<>(processors));
    }

}
