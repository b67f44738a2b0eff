package com.wm.util.coder;

import com.wm.util.Values;
import com.wm.util.codec.BinaryCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The binary form of remote calls: a Values pipeline in BinaryCodec's form with no header.
 * Objects the form can't hold are written as their strings.
 */
public class RPCBinCoder extends Coder {

  public String getContentType() {
    return "application/x-wmrpc";
  }

  public void encode(OutputStream os, Values data) throws IOException {
    BinaryCodec bc = new BinaryCodec();
    bc.setUnknownAsString(true);
    bc.encode(data == null ? new Values() : data, os, null);
  }

  public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
    Object o = new BinaryCodec().decode(is, null);
    if (!(o instanceof Values)) {
      throw new InvalidDatatypeException("the stream holds no pipeline");
    }
    return (Values) o;
  }
}
