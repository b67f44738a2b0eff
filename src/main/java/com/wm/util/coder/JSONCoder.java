package com.wm.util.coder;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes a Values pipeline as a JSON object and reads a JSON text back (see JSONValues). */
public class JSONCoder extends Coder {

  private IDataJSONCoder.JSON_ENCODING encoding = IDataJSONCoder.JSON_ENCODING.UTF8;
  private boolean prettyPrint;
  private String dateEncoding;

  public JSONCoder() {
  }

  public void setPrettyPrint(boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  public void setEncoding(IDataJSONCoder.JSON_ENCODING encoding) {
    this.encoding = encoding == null ? IDataJSONCoder.JSON_ENCODING.UTF8 : encoding;
  }

  /** A SimpleDateFormat pattern for dates; null writes them as ISO-8601 instants. */
  public void setDateEncoding(String dateEncoding) {
    this.dateEncoding = dateEncoding;
  }

  public String getContentType() {
    return "application/json";
  }

  public void encode(OutputStream os, Values data) throws IOException {
    JSONValues.write(os, data, encoding.jackson(), prettyPrint, dateEncoding);
  }

  public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
    return JSONValues.read(is);
  }
}
