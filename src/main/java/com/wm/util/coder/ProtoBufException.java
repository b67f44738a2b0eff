package com.wm.util.coder;

/** A document type that can't be described or handled in protocol buffer form. */
public class ProtoBufException extends Exception {

  private static final long serialVersionUID = 1L;

  public ProtoBufException(String message) {
    super(message);
  }

  public ProtoBufException(String message, Throwable cause) {
    super(message, cause);
  }
}
