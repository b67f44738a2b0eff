package com.wm.util.coder;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a Values pipeline as XML with its pairs right under a Values root, and reads such a
 * document (or an IDataXMLCoder one) back. The value elements are described in XMLValues.
 */
public class XMLCoder extends Coder {

  private boolean pretty;
  private boolean useOIDs;

  public XMLCoder() {
    this(false);
  }

  /** pretty: whether the XML is written with a declaration line and a blank line after it. */
  public XMLCoder(boolean pretty) {
    this.pretty = pretty;
  }

  public void setUseOIDs(boolean use) {
    useOIDs = use;
  }

  public String getContentType() {
    return "application/wm-xml";
  }

  public void encode(OutputStream os, Values data) throws IOException {
    Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    if (pretty) {
      w.write("\n");
    }
    w.write("<Values version=\"2.0\">\n");
    new XMLValues.Out(w, useOIDs).pairs(data, 1);
    w.write("</Values>\n");
    w.flush();
  }

  public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
    return XMLValues.read(is, IDataXMLCoder.loader());
  }
}
