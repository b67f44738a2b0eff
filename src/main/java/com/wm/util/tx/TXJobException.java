package com.wm.util.tx;

import com.wm.util.ServerException;

/** A failure of the transaction job store or of one of its jobs. */
public class TXJobException extends ServerException {

  private static final long serialVersionUID = 1L;

  public TXJobException(Throwable t) {
    super(t);
  }

  public TXJobException(Class bundleClass, String key, String sourceId) {
    super(bundleClass, key, sourceId);
  }

  /** The message of key, with the cause's message as its parameter. */
  public TXJobException(Class bundleClass, String key, String sourceId, Throwable t) {
    super(bundleClass, key, sourceId, t, new Object[] {t == null ? null : t.getMessage()});
  }

  public TXJobException(Class bundleClass, String key, String sourceId, Object parameter) {
    super(bundleClass, key, sourceId, parameter);
  }
}
