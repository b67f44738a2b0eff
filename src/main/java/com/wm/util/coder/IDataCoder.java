package com.wm.util.coder;

import com.wm.data.IData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A format that an IData pipeline is written to and read back from. Subclasses give encode and
 * decode on streams; the byte and file forms are built on them.
 */
public abstract class IDataCoder {

  public abstract String getContentType();

  public abstract void encode(OutputStream os, IData data) throws IOException;

  /** A stream that holds no valid document of the format gives an InvalidDatatypeException. */
  public abstract IData decode(InputStream is) throws IOException, InvalidDatatypeException;

  public byte[] encodeToBytes(IData data) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    encode(bos, data);
    return bos.toByteArray();
  }

  public IData decodeFromBytes(byte[] data) throws IOException, InvalidDatatypeException {
    return decode(new ByteArrayInputStream(data));
  }

  /** Writes the whole file anew; the parent folders are made when missing. */
  public void writeToFile(File file, IData data) throws IOException {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.exists()) {
      dir.mkdirs();
    }
    try (OutputStream os = new FileOutputStream(file)) {
      encode(os, data);
    }
  }

  public void writeToFile(String fileName, IData data) throws IOException {
    writeToFile(new File(fileName), data);
  }

  /** A file that holds no valid document gives an InvalidDatatypeException. */
  public IData readFromFile(File file) throws IOException {
    try (InputStream is = new FileInputStream(file)) {
      return decode(is);
    }
  }

  public IData readFromFile(String fileName) throws IOException {
    return readFromFile(new File(fileName));
  }
}
