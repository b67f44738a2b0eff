package com.wm.app.b2b.server;

import com.wm.net.HttpInputStream;

import java.io.InputStream;

public abstract class BaseContentHandler implements ContentHandler {
 
  /*
   * The charset to be used
   */
  protected String charset = null;
  
  /**
   * Sets the charset to be used.
   */
  public void setCharset(String charset) {
    this.charset = charset;
  }
  
  /**
   * start transmission rate enforcement on the Http input stream
   */
  public void startTransmissionRateEnforcement(InputStream is) {
     // Streams that are not HttpInputStream are left alone, making both methods no-ops for them.
     if (is instanceof HttpInputStream) {
       ((HttpInputStream)is).startTransmissionRateEnforcement();
     }
  }

  /**
   * stop transmission rate enforcement on the Http input stream
   */
  public void stopTransmissionRateEnforcement(InputStream is) {
     if (is instanceof HttpInputStream) {
       ((HttpInputStream)is).stopTransmissionRateEnforcement();
     }
  }
    
}
