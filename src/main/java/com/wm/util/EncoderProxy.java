/*
 * Keeps one shared map from names to template encoders, reached through getInstance; setEncoder
 * registers or replaces an encoder, and getEncoder returns the one registered under a name or
 * null.
 */
package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

/** The template encoders by name, for templates to reach. */
public class EncoderProxy {

  private static final EncoderProxy INSTANCE = new EncoderProxy();

  private final ConcurrentHashMap<String, ITemplateEncoder> encoders =
      new ConcurrentHashMap<String, ITemplateEncoder>();

  protected EncoderProxy() {
  }

  public static EncoderProxy getInstance() {
    return INSTANCE;
  }

  public void setEncoder(String name, ITemplateEncoder encoder) {
    // A null encoder removes the name instead, since ConcurrentHashMap refuses null values; a null
    // name throws NullPointerException.
    if (encoder == null) {
      encoders.remove(name);
    } else {
      encoders.put(name, encoder);
    }
  }

  public ITemplateEncoder getEncoder(String name) {
    return encoders.get(name);
  }
}
