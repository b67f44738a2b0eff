package com.wm.util;

import com.wm.util.coder.IDataCoder;

import java.io.File;
import java.io.IOException;

/**
 * A document kept in a file: it is read with the given coder when made (empty when the file is
 * missing or can't be read) and written back by writeToFile and the "WithWrite" changes.
 * Callers treat the writes as infallible, so a failed write is an UncheckedIOException.
 */
public class IDataRegistry extends Values {

  private static final long serialVersionUID = 1L;

  private final File file;
  private final transient IDataCoder coder;

  public IDataRegistry(File file, IDataCoder coder) {
    this.file = file;
    this.coder = coder;
    if (file != null && file.exists()) {
      try {
        copyFrom(Values.use(coder.readFromFile(file)));
      } catch (IOException e) {
        // an unreadable file gives an empty registry; the next write replaces it
      }
    }
  }

  public IDataRegistry(String fileName, IDataCoder coder) {
    this(fileName == null ? null : new File(fileName), coder);
  }

  public File getFile() {
    return file;
  }

  /** Writes the document to its file; a failure comes out as an UncheckedIOException. */
  public synchronized void writeToFile() {
    try {
      coder.writeToFile(file, this);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(file + ": " + e.getMessage(), e);
    }
  }

  public synchronized void putWithWrite(String key, Object value) {
    put(key, value);
    writeToFile();
  }

  public synchronized void removeWithWrite(String key) {
    remove(key);
    writeToFile();
  }
}
