package com.wm.util.codec;

import com.wm.util.coder.ReferenceManager;

import java.util.ArrayList;

/**
 * Keeps the objects that a BinaryCodec can't write, so that reading the bytes back with the same
 * manager gives the same objects.
 */
public class SimpleReferenceManager implements ReferenceManager {

  private final ArrayList<Object> objects = new ArrayList<Object>();

  public synchronized int register(Object o) {
    objects.add(o);
    return objects.size() - 1;
  }

  public synchronized Object resolve(int handle) {
    return handle >= 0 && handle < objects.size() ? objects.get(handle) : null;
  }
}
