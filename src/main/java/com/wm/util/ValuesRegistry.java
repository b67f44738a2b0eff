package com.wm.util;

import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * A Values kept in a file in XMLCoder form (such as proxy.cnf and remote.cnf): read when made
 * (empty when the file is missing or can't be read).
 */
public class ValuesRegistry extends Values {

  private static final long serialVersionUID = 1L;

  private final File file;

  public ValuesRegistry(File file) {
    this.file = file;
    if (file != null && file.exists()) {
      try {
        copyFrom(new XMLCoder().readFromFile(file));
      } catch (IOException | com.wm.util.coder.InvalidDatatypeException e) {
        // an unreadable file gives an empty registry; the next write replaces it
      }
    }
  }

  public File getFile() {
    return file;
  }

  /** Writes the values back to the file. */
  public void save() throws IOException {
    new XMLCoder().writeToFile(file, this);
  }
}
