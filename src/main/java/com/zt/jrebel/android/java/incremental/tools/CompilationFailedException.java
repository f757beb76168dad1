/*
 * An unchecked exception for a failed compile step, keeping both a descriptive message and the
 * underlying cause for whoever catches it.
 */
package com.zt.jrebel.android.java.incremental.tools;

/**
 * A compile step other than javac itself failed. Unlike {@link BuildFailure} the compiler reports
 * it wrapped in an IllegalStateException.
 */
public class CompilationFailedException extends RuntimeException {

    public CompilationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
