package com.wm.util.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that finds classes through a loader: the one given to the stream, else the
 * one set for all streams (the server's, which sees the packages' classes), else the default.
 */
public class CodecObjectInputStream extends ObjectInputStream {

  private static volatile ClassLoader gClassLoader;

  private final ClassLoader loader;

  public CodecObjectInputStream(InputStream in) throws IOException {
    this(in, null);
  }

  public CodecObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
    super(in);
    this.loader = loader;
  }

  public static void setClassLoader(ClassLoader loader) {
    gClassLoader = loader;
  }

  public static ClassLoader getClassLoader() {
    return gClassLoader;
  }

  @Override
  protected Class<?> resolveClass(ObjectStreamClass desc)
      throws IOException, ClassNotFoundException {
    ClassLoader cl = loader != null ? loader : gClassLoader;
    if (cl != null) {
      try {
        return Class.forName(desc.getName(), false, cl);
      } catch (ClassNotFoundException e) {
        // the default lookup below
      }
    }
    return super.resolveClass(desc);
  }
}
