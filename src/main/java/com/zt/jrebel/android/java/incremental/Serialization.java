/*
 * Persists and reloads incremental-compilation state as a pair of files: a small metadata file
 * that decides whether the cached data is still usable, and a larger data file holding the
 * compiler's wire form. Reads happen on the calling thread, while writes are handed to an executor
 * and run later as a SerializationTask. Every step that reads, replaces or deletes the two real
 * files runs under a shared lock file in the data file's directory, so a reader never sees one
 * file replaced without the other.
 */
package com.zt.jrebel.android.java.incremental;

import com.talnolio.jrebel.android.io.util.FileLocks;
import com.talnolio.jrebel.android.io.util.IOCallable;
import com.zt.jrebel.java.incremental.CompilationMetadata;
import com.zt.jrebel.java.incremental.IncrementalData;
import com.zt.shaded.org.apache.commons.io.FileUtils;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

class Serialization {
  public static final Logger log = LoggerFactory.getLogger(Serialization.class);
  private static final int METADATA_VERSION = 1;
  private static final int LOCK_STALE_SECONDS = 60;
  private static final int LOCK_TIMEOUT_SECONDS = 5;
  private static final Random RNG = new Random();

  /**
   * Deletes both files under the lock; any failure, including not getting the lock, is only logged
   * at debug level, so callers cannot tell whether the files are gone.
   */
  static void clear(File metaFile, File protoFile) {
    try {
      performLocked(protoFile, () -> {
        FileUtils.deleteQuietly(metaFile);
        FileUtils.deleteQuietly(protoFile);
        return null;
      });
    } catch (Exception e) {
      log.debug("Exception thrown while clearing metadata", e);
    }
  }

  /**
   * Returns the cached data only if the metadata matches this format version and the given version
   * string and is strictly newer than timestamp; in every other case, including any I/O or decode
   * error, it returns null.
   */
  static IncrementalData read(File metaFile, File protoFile, String jrebelVersion, long timestamp) {
    log.debug("Checking incremental meta, timestamp = {} meta_version = {} version = {}", timestamp, METADATA_VERSION, jrebelVersion);
    try {
      // Checked before taking the lock, so a missing metadata file skips locking entirely.
      if (!metaFile.exists()) {
        return null;
      }
      return performLocked(protoFile, () -> {
        try(InputStream metaIn = new BufferedInputStream(new FileInputStream(metaFile))) {
          CompilationMetadata meta = CompilationMetadata.ADAPTER.decode(metaIn);
          log.debug("Got last compilation meta from disk, timestamp = {} meta_version = {} version = {}",
            meta.compileTime, meta.metadataVersion, meta.jrebelVersion);
          if (meta.metadataVersion == null || meta.metadataVersion != METADATA_VERSION) {
            return null;
          }
          // A strict comparison: with timestamp 1000, a stored compileTime of 1000 is rejected and
          // 1001 is accepted.
          if (meta.compileTime == null || meta.compileTime <= timestamp) {
            return null;
          }
          if (!jrebelVersion.equals(meta.jrebelVersion)) {
            return null;
          }
        }
        // The data file is decoded only after all metadata checks pass, inside the same lock, so
        // it pairs with the metadata just read.
        try(InputStream in = new BufferedInputStream(new FileInputStream(protoFile))) {
          return IncrementalData.ADAPTER.decode(in);
        }
      });
    } catch (Exception e) {
      log.debug("Exception thrown while deserializing metadata", e);
      return null;
    }
  }

  /**
   * Returns at once; the snapshot is taken when the executor runs the task, not at this call.
   */
  static void write(
    Executor executor,
    File metaFile, File protoFile,
    String jrebelVersion, long timestamp,
    JavaIncrementalCompiler compiler
  ) {
    executor.execute(
      new SerializationTask(metaFile, protoFile, jrebelVersion, timestamp, compiler)
    );
  }

  private static <T> T performLocked(File protoFile, IOCallable<T> action) throws Exception {
    // Both callers of this helper pass the data file, so every lock in this class uses the same
    // jrebel.lock in that file's directory.
    File lockFile = new File(protoFile.getParentFile(), "jrebel.lock");
    return FileLocks.performLocked(
      lockFile,
      action,
      LOCK_STALE_SECONDS, TimeUnit.SECONDS,
      LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS
    );
  }

  private static void writeProtoFile(File location, IncrementalData data) throws IOException {
    try(OutputStream out = new BufferedOutputStream(new FileOutputStream(location))) {
      IncrementalData.ADAPTER.encode(out, data);
    }
  }

  private static void writeMetaFile(File location, CompilationMetadata data) throws IOException {
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(location))) {
      CompilationMetadata.ADAPTER.encode(out, data);
    }
  }

  /**
   * Writes each file to a temporary copy first and then swaps both into place, holding the lock
   * only for the swap.
   */
  private static class SerializationTask implements Runnable {
    private final File metaFile;
    private final File protoFile;
    private final String jrebelVersion;
    private final long timestamp;
    private final JavaIncrementalCompiler compiler;

    private SerializationTask(
      File metaFile, File protoFile,
      String jrebelVersion, long timestamp,
      JavaIncrementalCompiler compiler
    ) {
      this.metaFile = metaFile;
      this.protoFile = protoFile;
      this.jrebelVersion = jrebelVersion;
      this.timestamp = timestamp;
      this.compiler = compiler;
    }

    @Override
    public void run() {
      long start = System.currentTimeMillis();
      // The shared random suffix keeps concurrent tasks for the same files from writing to the
      // same temporary paths.
      int random = RNG.nextInt();
      File tmpMetaFile = new File(this.metaFile.getAbsolutePath() + ".tmp" + random);
      File tmpProtoFile = new File(this.protoFile.getAbsolutePath() + ".tmp" + random);
      try {
        // The stored compile time is the timestamp given at scheduling, which a later read
        // compares against its own timestamp.
        writeProtoFile(tmpProtoFile, compiler.toWire());
        writeMetaFile(tmpMetaFile, new CompilationMetadata(METADATA_VERSION, this.jrebelVersion, this.timestamp));
        // The data file is replaced before the metadata, and both happen under one lock hold, so a
        // reader taking the lock sees either both old files or both new ones.
        performLocked(this.protoFile, () -> {
          if (this.protoFile.exists()) {
            FileUtils.forceDelete(this.protoFile);
          }
          FileUtils.moveFile(tmpProtoFile, this.protoFile);
          if (this.metaFile.exists()) {
            FileUtils.forceDelete(this.metaFile);
          }
          FileUtils.moveFile(tmpMetaFile, this.metaFile);
          return null;
        });
      } catch (Throwable e) {
        log.warn("Serializing metadata failed", e);
      } finally {
        // After a successful move the temporary files no longer exist and these deletes do
        // nothing; they only clean up after a failure.
        FileUtils.deleteQuietly(tmpMetaFile);
        FileUtils.deleteQuietly(tmpProtoFile);
        log.debug("PROTO: Writing serialized data to disk took {}ms", System.currentTimeMillis() - start);
      }
    }
  }
}
