package com.zallador.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A plain debug log file. Each line starts with a timestamp and the thread name unless turned
 * off; with a rotation interval the file is renamed to name.old and started anew when the
 * interval has passed.
 */
public class DebugLogger {

  private final File file;
  private final long rotationMillis;
  private long opened;
  private Writer out;
  private boolean useThread = true;
  private boolean useTimestamp = true;
  private PrintStream echo;

  public DebugLogger(File file) throws IOException {
    this(file, 0);
  }

  /** rotationMinutes: how long one file is written before it is rotated (0: never). */
  public DebugLogger(File file, long rotationMinutes) throws IOException {
    this.file = file;
    this.rotationMillis = rotationMinutes * 60000L;
    open();
  }

  /** A logger for file, or null when the file can't be opened. */
  public static DebugLogger unsafeGetDebugLogger(File file) {
    try {
      return new DebugLogger(file);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  private void open() throws IOException {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null) {
      dir.mkdirs();
    }
    out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
    opened = System.currentTimeMillis();
  }

  public void setUseThread(boolean b) {
    useThread = b;
  }

  public void setUseTimestamp(boolean b) {
    useTimestamp = b;
  }

  /** Also writes every line to this stream (null: no echo). */
  public void setEcho(PrintStream ps) {
    echo = ps;
  }

  public void log(String msg) {
    log(msg, false);
  }

  /** Writes one line; with stack set, the stack of the calling thread follows it. */
  public synchronized void log(String msg, boolean stack) {
    StringBuilder sb = new StringBuilder();
    if (useTimestamp) {
      sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
    }
    if (useThread) {
      sb.append('[').append(Thread.currentThread().getName()).append("] ");
    }
    sb.append(msg);
    if (stack) {
      StringWriter sw = new StringWriter();
      new Throwable("stack").printStackTrace(new PrintWriter(sw));
      sb.append(System.lineSeparator()).append(sw);
    }
    String line = sb.toString();
    if (echo != null) {
      echo.println(line);
    }
    try {
      if (rotationMillis > 0 && System.currentTimeMillis() - opened >= rotationMillis) {
        out.close();
        File old = new File(file.getPath() + ".old");
        old.delete();
        file.renameTo(old);
        open();
      }
      out.write(line);
      out.write(System.lineSeparator());
      out.flush();
    } catch (IOException e) {
      // a debug log that can't be written is skipped
    }
  }

  public synchronized void close() {
    try {
      out.close();
    } catch (IOException e) {
      // nothing left to write
    }
  }
}
