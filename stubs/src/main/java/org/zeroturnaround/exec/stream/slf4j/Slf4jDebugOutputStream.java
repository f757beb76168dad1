/*
 * Stand-in for the logging output stream of org.zeroturnaround.exec: each line written to it is
 * logged at debug level on the given (relocated) slf4j logger.
 */
package org.zeroturnaround.exec.stream.slf4j;

import com.zt.shaded.org.slf4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Slf4jDebugOutputStream extends OutputStream {
  private final Logger log;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();

  public Slf4jDebugOutputStream(Logger log) {
    this.log = log;
  }

  @Override
  public synchronized void write(int b) {
    if (b == '\n') {
      flush();
    } else if (b != '\r') {
      line.write(b);
    }
  }

  @Override
  public synchronized void flush() {
    if (line.size() > 0) {
      log.debug(new String(line.toByteArray(), Charset.defaultCharset()));
      line.reset();
    }
  }
}
