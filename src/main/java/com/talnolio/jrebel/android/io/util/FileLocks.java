package com.talnolio.jrebel.android.io.util;

import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FileLocks {

  public static final Logger log = LoggerFactory.getLogger(FileLocks.class);

  /**
   * Waits for an OS file lock on lockFile, polling every 100 ms. Opening in "rw" mode creates the
   * file if needed, and the file is left on disk afterwards.
   */
  public static <T> T performNativeLocked(File lockFile, Callable<T> action, long timeout, TimeUnit unit) throws Exception {
    long now = System.nanoTime();
    long endTime = now + unit.toNanos(timeout);
    // The mkdirs result is ignored. If the directory is missing, opening the file throws. A
    // lockFile with no parent throws NullPointerException here.
    lockFile.getParentFile().mkdirs();
    RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw");
    try {
      while (System.nanoTime() < endTime) {
        // tryLock returns null while another process holds the lock. If this JVM already holds a
        // lock on the file, it throws instead.
        FileLock lock = randomAccessFile.getChannel().tryLock();
        if (lock == null) {
          Thread.sleep(100);
        } else {
          try {
            return action.call();
          } finally {
            lock.release();
          }
        }
      }
      // Also reached at once when timeout is zero or negative, because the loop body never runs.
      throw new TimeoutException("FileLocks timed out after " + timeout + " " + unit);
    } finally {
      randomAccessFile.close();
    }
  }

  /**
   *
   * @param <T> result type
   * @param lockFile file used to synchronize the access
   * @param action operation requiring synchronization
   * @param validFor the time for which it is valid to hold the lock. If the lock is held longer than this time,
   * it may be stolen. The action should bounce back in time preferable less than the time expiration is set to
   * @param validTimeUnit unit of {@code validFor}
   * @param callTimeout how long to wait for the lock
   * @param timeUnit unit of {@code callTimeout}
   * @return the result of the action
   * @throws IOException in case of any file system issues. this should be very rare
   * @throws TimeoutException if the operation could not be performed within the given period of time
   * @throws InterruptedException if interrupted while waiting for the lock
   */
  public static <T> T performLocked(File lockFile, IOCallable<T> action, long validFor, TimeUnit validTimeUnit, long callTimeout, TimeUnit timeUnit) throws IOException, TimeoutException, InterruptedException {
    long now = System.currentTimeMillis();
    long endTime = now + timeUnit.toMillis(callTimeout);
    // Example: with validFor of 30 s, a lock file last modified more than 30 s ago is treated as
    // abandoned and deleted. The check runs once, before waiting, so a lock that goes stale during
    // the wait is not taken.
    long minimumLimit = now - validTimeUnit.toMillis(validFor);
    if (lockFile.exists() && lockFile.lastModified() < minimumLimit) {
      log.debug("Deleting stale lock file {}", lockFile);
      if (!lockFile.delete()) {
        log.warn("Could not delete lockFile {}", lockFile);
      }
    }
    File parent = lockFile.getParentFile();
    // mkdirs returns false when the directory already exists, so isDirectory tells that case apart
    // from a real failure.
    if (!parent.mkdirs() && !parent.isDirectory()) {
      throw new IOException("Could not create directory: " + parent);
    }
    while (System.currentTimeMillis() < endTime) {
      // createNewFile checks and creates in one atomic step, so only one caller can get the lock
      // at a time.
      if (lockFile.createNewFile()) {
        log.debug("Obtained lock {}", lockFile);
        try {
          return action.call();
        } finally {
          log.debug("Releasing lock {}", lockFile);
          // The lock is deleted in finally, so it is released even when the action throws. If the
          // delete fails, other callers wait until the file becomes stale.
          if (!lockFile.delete()) {
            log.warn("Failed to release and leaked lock file {}", lockFile);
          }
        }
      }
      Thread.sleep(100);
    }
    throw new TimeoutException("FileLocks timed out after " + callTimeout + " " + timeUnit);
  }
}
