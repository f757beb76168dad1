/*
 * Stand-in for the process runner of org.zeroturnaround.exec, holding only the members that
 * com.zt.jra.gradle.aapt2.Aapt2 calls. It really runs the process: standard output and standard
 * error, merged, are copied to every output stream given, and a timeout or a non-zero exit fails.
 */
package org.zeroturnaround.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProcessExecutor {
  private final List<String> command;
  private final List<OutputStream> outputs = new ArrayList<>();
  private long timeoutMillis = -1;
  private boolean exitValueNormal;

  public ProcessExecutor(List<String> command) {
    this.command = new ArrayList<>(command);
  }

  public ProcessExecutor redirectOutput(OutputStream out) {
    outputs.clear();
    outputs.add(out);
    return this;
  }

  public ProcessExecutor redirectOutputAlsoTo(OutputStream out) {
    outputs.add(out);
    return this;
  }

  public ProcessExecutor timeout(long timeout, TimeUnit unit) {
    timeoutMillis = unit.toMillis(timeout);
    return this;
  }

  /** Any exit value other than 0 makes execute() fail. */
  public ProcessExecutor exitValueNormal() {
    exitValueNormal = true;
    return this;
  }

  /**
   * Returns the exit value as a plain int, unlike zt-exec, whose execute() returns a
   * ProcessResult; after exitValueNormal() a non-zero exit throws IOException here, where zt-exec
   * throws InvalidExitValueException.
   */
  public int execute() throws IOException, InterruptedException, TimeoutException {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread pump = new Thread(() -> copyOutput(process.getInputStream()), "process-output");
    pump.setDaemon(true);
    pump.start();
    boolean finished = timeoutMillis < 0 || process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
    if (!finished) {
      process.destroyForcibly();
      throw new TimeoutException("Timed out waiting for " + command);
    }
    int exit = process.waitFor();
    pump.join();
    for (OutputStream out : outputs) {
      out.flush();
    }
    if (exitValueNormal && exit != 0) {
      throw new IOException("Unexpected exit value " + exit + " of " + command);
    }
    return exit;
  }

  private void copyOutput(InputStream in) {
    byte[] buffer = new byte[8192];
    try {
      int n;
      while ((n = in.read(buffer)) != -1) {
        for (OutputStream out : outputs) {
          out.write(buffer, 0, n);
        }
      }
    } catch (IOException e) {
      // the process ended or an output was closed; what was read so far has been written
    }
  }
}
