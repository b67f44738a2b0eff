package com.wm.util.coder;

/**
 * Lets a binary coder pass along objects that it can neither write as data nor serialize: such an
 * object is written as the handle that register gives, and reading the handle back calls resolve.
 * A manager that keeps no objects returns -1 from register, and the coder then writes null.
 */
public interface ReferenceManager {

  int register(Object o);

  Object resolve(int handle);
}
