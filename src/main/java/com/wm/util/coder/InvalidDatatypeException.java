package com.wm.util.coder;

/**
 * Data that a coder can't write or read as its format asks (a malformed document, a value of the
 * wrong type). It is unchecked: the coders' callers catch it where they can recover.
 */
public class InvalidDatatypeException extends RuntimeException {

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
