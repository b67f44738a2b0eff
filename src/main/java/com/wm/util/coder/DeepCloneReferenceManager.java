package com.wm.util.coder;

import java.util.ArrayList;

/**
 * For copies made within this process: objects that can't be written are kept here, so reading
 * the bytes back with the same manager hands the same objects out again.
 */
public class DeepCloneReferenceManager implements ReferenceManager {

  private final ArrayList<Object> objects = new ArrayList<Object>();

  public synchronized int register(Object o) {
    for (int i = 0; i < objects.size(); i++) {
      if (objects.get(i) == o) {
        return i;
      }
    }
    objects.add(o);
    return objects.size() - 1;
  }

  public synchronized Object resolve(int handle) {
    return handle >= 0 && handle < objects.size() ? objects.get(handle) : null;
  }
}
