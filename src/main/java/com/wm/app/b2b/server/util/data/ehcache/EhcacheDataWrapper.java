/*
 * Holds an EhcacheData node value in a Serializable box so it can be encoded into the cache. Its
 * stream holds only the wrapped object.
 */
package com.wm.app.b2b.server.util.data.ehcache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EhcacheDataWrapper implements Serializable {

  private Object object;

  public EhcacheDataWrapper(EhcacheData data) {
    this.object = data;
  }

  public Object getObject() {
    return this.object;
  }

  private void writeObject(ObjectOutputStream os) throws IOException {
    os.writeObject(this.object);
  }

  private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
    this.object = is.readObject();
  }
}
