package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.codec.BinaryCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes an IData in the binary form of BinaryCodec after a short header (the bytes "IDBC" and a
 * version byte), and reads it back.
 */
public class IDataBinCoder extends IDataCoder {

  static final byte[] MAGIC = {'I', 'D', 'B', 'C'};

  /** The version written when none is set. */
  public static final int CURRENT_VERSION = 2;

  private final ReferenceManager refs;
  private ClassLoader priorityLoader;
  private int version = CURRENT_VERSION;

  public IDataBinCoder() {
    this((ClassLoader) null, null);
  }

  /**
   * refs: the manager that objects the format can't hold are handed to. An object that is no
   * ReferenceManager stands for the default, which keeps none.
   */
  public IDataBinCoder(Object refs) {
    this((ClassLoader) null, refs);
  }

  public IDataBinCoder(ClassLoader priorityLoader, Object refs) {
    this.priorityLoader = priorityLoader;
    this.refs = refs instanceof ReferenceManager
        ? (ReferenceManager) refs : new DefaultReferenceManager();
  }

  public static void setClassLoader(ClassLoader cl) {
    BinaryCodec.setClassLoader(cl);
  }

  /** The loader tried first for the classes of records and objects being read. */
  public void setPriorityClassLoader(ClassLoader cl) {
    priorityLoader = cl;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public int getVersion() {
    return version;
  }

  public String getContentType() {
    return "application/wm-idata";
  }

  BinaryCodec codec() {
    BinaryCodec bc = new BinaryCodec();
    bc.setLoader(priorityLoader);
    return bc;
  }

  public void encode(OutputStream os, IData data) throws IOException {
    DataOutputStream out = new DataOutputStream(os);
    out.write(MAGIC);
    out.writeByte(version);
    codec().encode(data == null ? new Values() : data, out, refs);
    out.flush();
  }

  /** Same bytes with the version 1 header, for readers of the first version. */
  public byte[] encodeLegacyToBytes(IData data) throws IOException {
    int v = version;
    version = 1;
    try {
      return encodeToBytes(data);
    } finally {
      version = v;
    }
  }

  /** A stream without the header, or holding no document, gives an InvalidDatatypeException. */
  public IData decode(InputStream is) throws IOException, InvalidDatatypeException {
    DataInputStream in = new DataInputStream(is);
    byte[] m = new byte[MAGIC.length];
    in.readFully(m);
    for (int i = 0; i < m.length; i++) {
      if (m[i] != MAGIC[i]) {
        throw new InvalidDatatypeException("not an IDataBinCoder stream");
      }
    }
    in.readUnsignedByte();
    Object o = codec().decode(in, refs);
    if (o instanceof IData) {
      return (IData) o;
    }
    if (o instanceof IDataCodable) {
      return ((IDataCodable) o).getIData();
    }
    if (o instanceof ValuesCodable) {
      return ((ValuesCodable) o).getValues();
    }
    throw new InvalidDatatypeException("the stream holds no document");
  }
}
