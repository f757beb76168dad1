/*
 * Mutable CompilerResult filled in during a compile; the dagger flag can only be set to true, and
 * only clear turns it back to false.
 */
package com.zt.jrebel.android.java.incremental;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CompilerResultImpl implements CompilerResult {
    private List<String> processorClasses = new ArrayList<>();
    private boolean daggerMembersChanged = false;
    private String nonIncrementalReason = null;

    public void setDaggerMembersChanged() {
        daggerMembersChanged = true;
    }

    public void setNonIncrementalReason(String nonIncrementalReason) {
        this.nonIncrementalReason = nonIncrementalReason;
    }

    @Override
    public List<String> getAnnotationProcessors() {
        return processorClasses;
    }

    @Override
    public boolean getDaggerMembersChanged() {
        return daggerMembersChanged;
    }

    @Nullable
    @Override
    public String nonIncrementalReason() {
        return nonIncrementalReason;
    }

    /**
     * Leaves nonIncrementalReason untouched and swaps in a new list, so a list fetched earlier
     * keeps its old contents.
     */
    public void clear() {
        daggerMembersChanged = false;
        processorClasses = new ArrayList<>();
    }
}
