package com.wm.util.coder;

import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes an IData as XML under an IDataXMLCoder root that holds it as one record, and reads such a
 * document (or an XMLCoder one) back. The value elements are described in XMLValues.
 */
public class IDataXMLCoder extends IDataCoder {

  private static ClassLoader gClassLoader;

  private boolean useOIDs;

  public IDataXMLCoder() {
  }

  /** The class loader that records and objects are rebuilt with (null: this class's own). */
  public static void setClassLoader(ClassLoader loader) {
    gClassLoader = loader;
  }

  static ClassLoader loader() {
    ClassLoader cl = gClassLoader;
    if (cl == null) {
      cl = Thread.currentThread().getContextClassLoader();
    }
    return cl != null ? cl : IDataXMLCoder.class.getClassLoader();
  }

  /** With OIDs a document or array met again is written as a reference to its first copy. */
  public void setUseOIDs(boolean use) {
    useOIDs = use;
  }

  public String getContentType() {
    return "application/wm-xml";
  }

  public void encode(OutputStream os, IData data) throws IOException {
    Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
    w.write("<IDataXMLCoder version=\"1.0\">\n");
    if (data != null) {
      new XMLValues.Out(w, useOIDs).value(null, data, 1, false);
    }
    w.write("</IDataXMLCoder>\n");
    w.flush();
  }

  public IData decode(InputStream is) throws IOException, InvalidDatatypeException {
    if (is == null) {
      throw new IOException("No input stream to decode");
    }
    return XMLValues.read(is, loader());
  }
}
