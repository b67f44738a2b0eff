package com.wm.data;

/** Failure of an operation on a stored or shared document. */
public class DataException extends Exception {

  private static final long serialVersionUID = 1L;

  public DataException() {
    super();
  }

  public DataException(String message) {
    super(message);
  }

  public DataException(Throwable cause) {
    super(cause == null ? null : cause.toString(), cause);
  }

  public DataException(String message, Throwable cause) {
    super(message, cause);
  }
}
