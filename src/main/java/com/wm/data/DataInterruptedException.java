package com.wm.data;

/** A store operation was interrupted while it waited. */
public class DataInterruptedException extends DataException {

  private static final long serialVersionUID = 1L;

  public DataInterruptedException() {
    super();
  }

  public DataInterruptedException(String message) {
    super(message);
  }

  public DataInterruptedException(Throwable cause) {
    super(cause);
  }
}
