package com.wm.util.coder;

import com.wm.util.Values;
import com.wm.util.codec.BinaryCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The second binary form of remote calls: like RPCBinCoder, but objects it can't hold go to a
 * reference manager unless setEncodeUnkAsString asks for their strings (the default).
 */
public class RPCBinCoder2 extends Coder {

  private final ReferenceManager refs;
  private boolean unkAsString = true;

  /** refs: the manager for objects the form can't hold; any other object means none is kept. */
  public RPCBinCoder2(Object refs) {
    this.refs = refs instanceof ReferenceManager
        ? (ReferenceManager) refs : new DefaultReferenceManager();
  }

  public void setEncodeUnkAsString(boolean b) {
    unkAsString = b;
  }

  public String getContentType() {
    return "application/x-wmrpc2";
  }

  public void encode(OutputStream os, Values data) throws IOException {
    BinaryCodec bc = new BinaryCodec();
    bc.setUnknownAsString(unkAsString);
    bc.encode(data == null ? new Values() : data, os, refs);
  }

  public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
    Object o = new BinaryCodec().decode(is, refs);
    if (!(o instanceof Values)) {
      throw new InvalidDatatypeException("the stream holds no pipeline");
    }
    return (Values) o;
  }
}
