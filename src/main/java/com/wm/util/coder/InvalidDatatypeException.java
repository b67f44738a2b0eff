package com.wm.util.coder;

/** Data that a coder can't write or read as its format asks. */
public class InvalidDatatypeException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidDatatypeException() {
    super();
  }

  public InvalidDatatypeException(String message) {
    super(message);
  }

  public InvalidDatatypeException(String message, Throwable cause) {
    super(message, cause);
  }
}
