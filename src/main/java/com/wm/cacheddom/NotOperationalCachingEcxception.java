package com.wm.cacheddom;

/** The XML store was asked to keep or give a payload while its cache is not running. */
public class NotOperationalCachingEcxception extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public NotOperationalCachingEcxception() {
    super("XML document cache is not operational");
  }
}
