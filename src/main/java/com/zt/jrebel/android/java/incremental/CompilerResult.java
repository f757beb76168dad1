/*
 * Read-only outcome of a compile: processor names, a dagger change flag and an optional
 * non-incremental reason.
 */
package com.zt.jrebel.android.java.incremental;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface CompilerResult {
    List<String> getAnnotationProcessors();
    boolean getDaggerMembersChanged();
    @Nullable String nonIncrementalReason();
}
