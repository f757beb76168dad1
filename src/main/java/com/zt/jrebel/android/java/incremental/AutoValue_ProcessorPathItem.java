/*
 * Pairs a required file path with a required set of strings as an immutable value with value-based
 * equals, hashCode and toString; null for either value is rejected up front, so the comparison
 * methods use both fields directly.
 */
package com.zt.jrebel.android.java.incremental;

import java.io.File;
import java.util.Set;

final class AutoValue_ProcessorPathItem extends ProcessorPathItem {
    private final File path;
    private final Set<String> processors;

    /**
     * A null argument throws NullPointerException naming it; the set reference is stored as
     * passed, not copied.
     */
    AutoValue_ProcessorPathItem(
            File path,
            Set<String> processors) {
        if (path == null) {
            throw new NullPointerException("Null path");
        }
        this.path = path;
        if (processors == null) {
            throw new NullPointerException("Null processors");
        }
        this.processors = processors;
    }

    @Override
     File path() {
        return path;
    }

    @Override
     Set<String> processors() {
        return processors;
    }

    @Override
    public String toString() {
        return "ProcessorPathItem{"
        + "path=" + path + ", "
        + "processors=" + processors
        + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ProcessorPathItem) {
            ProcessorPathItem that = (ProcessorPathItem) o;
            // Matches any ProcessorPathItem through its accessors; the path and the whole set must
            // both be equal.
            return (this.path.equals(that.path()))
                    && (this.processors.equals(that.processors()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same multiply-then-XOR mixing as CompilerSpec, path first, so equal items
        // always share a hash.
        int h = 1;
        h *= 1000003;
        h ^= this.path.hashCode();
        h *= 1000003;
        h ^= this.processors.hashCode();
        return h;
    }
}
