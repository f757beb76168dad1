/*
 * Immutable result row of Pinner.getPinnings, holding the descriptor, the kept id and whether a
 * placeholder definition must be written. Only code in this package can create one.
 */
package com.zt.jra.gradle.pinning;

/**
 * A resource with the id it keeps from the previous build. A resource that is gone from the merged
 * resources still keeps its id, and then needs a placeholder definition.
 */
public final class PinnedId {
    private final IdDescriptor key;
    private final int value;
    private final boolean needsDefinition;

    PinnedId(IdDescriptor key, int value, boolean needsDefinition) {
        this.key = key;
        this.value = value;
        this.needsDefinition = needsDefinition;
    }

    public IdDescriptor key() {
        return key;
    }

    public int value() {
        return value;
    }

    public boolean needsDefinition() {
        return needsDefinition;
    }
}
