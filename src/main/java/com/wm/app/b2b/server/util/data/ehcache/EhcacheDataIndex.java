/*
 * Holds the head and tail of one data object's node list and stores the list order in the cache
 * under cacheKey. updateIndex encodes the whole index with EhcacheDataCoder, and the custom
 * writeObject puts only each node's key and cache key into the stream, never its value. Values
 * stay in the cache under each node's own cache key. On decode, readNodes rebuilds and relinks the
 * nodes in stream order. parent is not written, so a decoded index gets no parent from the stream
 * and setParent supplies it.
 */
package com.wm.app.b2b.server.util.data.ehcache;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.DataException;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ResourceBundle;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class EhcacheDataIndex implements Serializable {

  private EhcacheData     parent;
  private EhcacheDataNode first = null;
  private EhcacheDataNode last  = null;
  private String          key;
  private String          cacheKey;

  /**
   * Saved by startTransaction and restored by commit or rollback around each node rebuilt in
   * readNodes.
   */
  private ClassLoader     currentLoader = null;

  public EhcacheDataIndex(EhcacheData parent, String key, String cacheKey) throws DataException {
    this.parent = parent;
    this.key = key;
    this.cacheKey = cacheKey;
  }

  public String getCacheKey() {
    return this.cacheKey;
  }

  public String getIndexKey() {
    return this.key;
  }

  public Cache getCache() {
    return this.parent.getCache();
  }

  public EhcacheDataNode getFirst() {
    return this.first;
  }

  public EhcacheDataNode getLast() {
    return this.last;
  }

  public void setFirst(EhcacheDataNode first) {
    this.first = first;
  }

  public void setLast(EhcacheDataNode last) {
    this.last = last;
  }

  public void setParent(EhcacheData parent) {
    this.parent = parent;
  }

  /**
   * Overwrites the cached element at cacheKey with the full encoded order; callers run it after
   * every change to links, first or last.
   */
  public void updateIndex() throws DataException {
    Cache cache = getCache();
    byte[] b = EhcacheDataCoder.current().encode(this);
    Element element = new Element(this.cacheKey, b);
    cache.put(element);
  }

  /**
   * The stream holds key and cacheKey, then for each node a true flag followed by its key and
   * cache key, then a closing false. With two nodes this is key, cacheKey, true, k1, c1, true, k2,
   * c2, false; an empty list writes only false.
   */
  private void writeObject(ObjectOutputStream os) throws IOException {
    os.writeObject(this.key);
    os.writeObject(this.cacheKey);
    if (this.first != null) {
      writeNodes(os, this.first);
    } else {
      os.writeBoolean(false);
    }
  }

  private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
    this.key = ((String) is.readObject());
    this.cacheKey = ((String) is.readObject());
    // Consumes the flag that precedes the first node, which is why readNodes reads a key pair
    // before reading any flag.
    boolean notNull = is.readBoolean();
    if (notNull) {
      readNodes(is);
    } else {
      this.first = null;
      this.last = null;
    }
  }

  private void writeNodes(ObjectOutputStream os, EhcacheDataNode node) throws IOException {
    EhcacheDataNode n = node;
    while (n != null) {
      os.writeBoolean(true);
      os.writeObject(n.getKey());
      os.writeObject(n.getCacheKey());
      n = n.next();
    }
    os.writeBoolean(false);
  }

  /**
   * Each pass reads one key pair, builds the node from the stored cache key without writing any
   * value, links it after the previous node, then reads the flag for the next node. The last node
   * built becomes the tail.
   */
  private void readNodes(ObjectInputStream is) throws IOException, ClassNotFoundException {
    boolean inTransaction = false;
    try {
      boolean firstTime = true;
      boolean gotNode = true;
      EhcacheDataNode node = null;
      EhcacheDataNode current = null;
      while (gotNode) {
        String key = (String) is.readObject();
        String cacheKey = (String) is.readObject();
        startTransaction();
        inTransaction = true;
        node = new EhcacheDataNode(key, cacheKey, this);
        commit();
        inTransaction = false;
        if (firstTime) {
          this.first = node;
          firstTime = false;
        } else {
          current.setNext(node);
          node.setPrev(current);
        }
        current = node;
        gotNode = is.readBoolean();
      }
      this.last = current;
    } catch (Exception e) {
      ResourceBundle bundle = BundleUtil.getBundle("com.wm.app.b2b.server.util.data.ehcache.resources.EhcacheDataMessageBundle");
      Object[] args = { this.key, this.parent.getCacheName() };
      JournalLogger.logError(9010, 162, args);
      String errmsg = BundleUtil.getString(bundle, String.valueOf(9010), args);
      if (inTransaction) {
        rollback();
      }
      throw new IOException(errmsg);
    }
  }

  /**
   * Same begin, commit and rollback helpers as the cursor's, including the class-loader swap.
   */
  private void startTransaction() throws Exception {
    this.currentLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(Cache.class.getClassLoader());
    try {
      EhcacheDataAdmin.getCacheManager().getTransactionController().begin(300);
    } catch (Exception e) {
      Thread.currentThread().setContextClassLoader(this.currentLoader);
      throw e;
    }
  }

  private void commit() throws Exception {
    try {
      EhcacheDataAdmin.getCacheManager().getTransactionController().commit();
    } finally {
      Thread.currentThread().setContextClassLoader(this.currentLoader);
    }
  }

  private void rollback() {
    try {
      EhcacheDataAdmin.getCacheManager().getTransactionController().rollback();
    } catch (Exception e) {
    } finally {
      Thread.currentThread().setContextClassLoader(this.currentLoader);
    }
  }
}
