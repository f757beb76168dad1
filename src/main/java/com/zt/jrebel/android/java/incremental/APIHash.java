/*
 * Holds one class's public, protected and package-private API hashes as mutable strings; getHash
 * reads one by kind and updateAPIHash swaps one in and reports whether it changed, so a caller can
 * tell which level of the API moved.
 */
package com.zt.jrebel.android.java.incremental;

/**
 * The three API fingerprints of a class: what its public, protected and package-private members
 * look like to other classes. A null hash means no fingerprint has been taken yet.
 */
public class APIHash {

    public enum FingerPrintKind {
        PUBLIC, PROTECTED, PACKAGEPRIVATE
    }

    private String publicHash;
    private String protectedHash;
    private String packagePrivateHash;

    public APIHash(String publicHash, String protectedHash, String packagePrivateHash) {
        this.publicHash = publicHash;
        this.protectedHash = protectedHash;
        this.packagePrivateHash = packagePrivateHash;
    }

    public String getHash(FingerPrintKind kind) {
        switch (kind) {
            case PUBLIC:
                return publicHash;
            case PROTECTED:
                return protectedHash;
            // PACKAGEPRIVATE is the only kind left here.
            default:
                return packagePrivateHash;
        }
    }

    /**
     * Stores the hash of the given kind, null included, and tells whether it differs from the one
     * stored before.
     */
    public boolean updateAPIHash(String hash, FingerPrintKind kind) {
        // Read before the switch overwrites it.
        String old = getHash(kind);
        switch (kind) {
            case PUBLIC:
                publicHash = hash;
                break;
            case PROTECTED:
                protectedHash = hash;
                break;
            default:
                packagePrivateHash = hash;
        }
        // Traces: null to null gives false, null to "x" true, "x" to null true since equals(null)
        // is false, "x" to "x" false.
        return old == null ? hash != null : !old.equals(hash);
    }
}
