package com.wm.cacheddom;

/** The XML store lost or mixed up a partition it was to keep. */
public class UnexpectedCachingError extends Error {

  private static final long serialVersionUID = 1L;

  public UnexpectedCachingError(String message) {
    super(message);
  }
}
