/*
 * An unchecked exception for a failed javac run, carrying either a fixed message that points to
 * the error output or the crash cause.
 */
package com.zt.jrebel.android.java.incremental.tools;

/**
 * javac reported errors or crashed. The compiler rolls its state back and then rethrows it to the
 * build.
 */
public class BuildFailure extends RuntimeException {

    public BuildFailure() {
        super("Compilation failed; see the compiler error output for details.");
    }

    public BuildFailure(Throwable cause) {
        super(cause);
    }

    /**
     * Always throws this failure again.
     */
    public void rethrow() {
        // The stack trace is captured at construction, so throwing later keeps the original trace.
        throw this;
    }
}
