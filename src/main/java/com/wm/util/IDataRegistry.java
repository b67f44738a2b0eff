package com.wm.util;

import com.wm.util.coder.IDataCoder;

import java.io.File;
import java.io.IOException;

/**
 * A document kept in a file: it is read with the given coder when made (empty when the file is
 * missing or can't be read) and written back by writeToFile and the "WithWrite" changes.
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

  /** Writes the document to its file. */
  public synchronized void writeToFile() throws IOException {
    coder.writeToFile(file, this);
  }

  public synchronized void putWithWrite(String key, Object value) throws IOException {
    put(key, value);
    writeToFile();
  }

  public synchronized void removeWithWrite(String key) throws IOException {
    remove(key);
    writeToFile();
  }
}
