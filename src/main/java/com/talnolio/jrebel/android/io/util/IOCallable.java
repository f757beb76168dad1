/*
 * Like Callable, but narrowed so call may throw only IOException and no other checked exception.
 */
package com.talnolio.jrebel.android.io.util;

import java.io.IOException;

/**
 * An action run under a file lock (see FileLocks) that may fail with an IOException.
 */
public interface IOCallable<T> {
  T call() throws IOException;
}
