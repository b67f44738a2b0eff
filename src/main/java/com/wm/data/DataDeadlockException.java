package com.wm.data;

/** A store operation gave up because it would have deadlocked with another transaction. */
public class DataDeadlockException extends DataException {

  private static final long serialVersionUID = 1L;

  public DataDeadlockException() {
    super();
  }

  public DataDeadlockException(String message) {
    super(message);
  }

  public DataDeadlockException(Throwable cause) {
    super(cause);
  }
}
