/*
 * Immutable record pairing a class node with the fingerprint it held before an update, so the
 * caller can write that exact value back if the update is undone.
 */
package com.zt.jrebel.android.java.incremental.plugins.dependency;

import com.zt.jrebel.android.java.incremental.APIHash;
import com.zt.jrebel.android.java.incremental.ClassNode;

/**
 * A node's API hash of one kind as it was before an update, kept to put it back on rollback.
 */
class APIHashHolder {

    private final ClassNode node;
    /**
     * The hash as it was before the update; the node's current value may already differ.
     */
    private final String value;
    private final APIHash.FingerPrintKind kind;

    APIHashHolder(ClassNode node, String value, APIHash.FingerPrintKind kind) {
        this.node = node;
        this.value = value;
        this.kind = kind;
    }

    ClassNode node() {
        return node;
    }

    String value() {
        return value;
    }

    APIHash.FingerPrintKind kind() {
        return kind;
    }
}
