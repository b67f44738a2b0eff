package com.wm.util.coder;

import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A format that a Values pipeline is written to and read back from. Subclasses give encode and
 * decode on streams; the byte and file forms are built on them.
 */
public abstract class Coder {

  public abstract String getContentType();

  public abstract void encode(OutputStream os, Values data)
      throws IOException, InvalidDatatypeException;

  public abstract Values decode(InputStream is) throws IOException, InvalidDatatypeException;

  public byte[] encodeToBytes(Values data) throws IOException, InvalidDatatypeException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    encode(bos, data);
    return bos.toByteArray();
  }

  public Values decodeFromBytes(byte[] data) throws IOException, InvalidDatatypeException {
    return decode(new ByteArrayInputStream(data));
  }

  /** Writes the whole file anew; the parent folders are made when missing. */
  public void writeToFile(File file, Values data) throws IOException, InvalidDatatypeException {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.exists()) {
      dir.mkdirs();
    }
    try (OutputStream os = new FileOutputStream(file)) {
      encode(os, data);
    }
  }

  public void writeToFile(String fileName, Values data)
      throws IOException, InvalidDatatypeException {
    writeToFile(new File(fileName), data);
  }

  public Values readFromFile(File file) throws IOException, InvalidDatatypeException {
    try (InputStream is = new FileInputStream(file)) {
      return decode(is);
    }
  }

  public Values readFromFile(String fileName) throws IOException, InvalidDatatypeException {
    return readFromFile(new File(fileName));
  }
}
