/*
 * Represents one entry of the list: its neighbour links, its name and the cache key under which
 * its encoded value is stored. Values are not kept in memory. setValue encodes and puts them,
 * getValue fetches and decodes them, and EhcacheData values are wrapped on write and unwrapped on
 * read. Nodes compare equal by cache key.
 */
package com.wm.app.b2b.server.util.data.ehcache;

import com.wm.data.DataException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class EhcacheDataNode {

  private EhcacheDataNode next;
  private EhcacheDataNode prev;
  private EhcacheDataIndex parent;
  private String           key;
  private String           cacheKey;

  /**
   * Generates a fresh cache key from the name and writes the value at once; the caller must still
   * point the neighbours at this node. Any failure comes out as a DataException.
   */
  public EhcacheDataNode(EhcacheDataNode next, EhcacheDataNode prev, EhcacheDataIndex parent, String key, Object value) throws DataException {
    try {
      this.next = next;
      this.prev = prev;

      this.parent = parent;
      this.key = key;
      this.cacheKey = EhcacheDataAdmin.generateEhcacheKey(key);
      setValue(value);
    } catch (Throwable e) {
      throw new DataException(e);
    }
  }

  /**
   * Rebuilds a node from keys read back from a stream without touching the cache.
   */
  public EhcacheDataNode(String key, String cacheKey, EhcacheDataIndex parent) {
    this.key = key;
    this.cacheKey = cacheKey;
    this.parent = parent;
  }

  public void setValue(Object value) throws DataException {
    Cache cache = this.parent.getCache();
    if (value instanceof EhcacheData) {
      value = new EhcacheDataWrapper((EhcacheData) value);
    }
    byte[] b = EhcacheDataCoder.current().encode(value);
    Element element = new Element(this.cacheKey, b);
    cache.put(element);
  }

  /**
   * A missing cache element gives null.
   */
  public Object getValue() throws DataException {
    Object value = null;
    Cache cache = this.parent.getCache();
    Element element = cache.get(this.cacheKey);
    if (element != null) {
      byte[] b = (byte[]) element.getObjectValue();
      value = EhcacheDataCoder.current().decode(b);
    }
    return checkWrapper(value);
  }

  public String getKey() {
    return this.key;
  }

  public String getCacheKey() {
    return this.cacheKey;
  }

  public void setParent(EhcacheDataIndex parent) {
    this.parent = parent;
  }

  public void setCacheKey(String cacheKey) {
    this.cacheKey = cacheKey;
  }

  /**
   * Unlinks the neighbours, removes the value from the cache, moves the head or tail off this node
   * if needed and saves the index. It always returns true.
   */
  public boolean delete() throws DataException {
    if (this.next != null) {
      this.next.setPrev(this.prev);
    }
    if (this.prev != null) {
      this.prev.setNext(this.next);
    }

    Cache cache = this.parent.getCache();
    cache.remove(this.cacheKey);

    if (this.parent.getFirst().equals(this)) {
      this.parent.setFirst(this.next);
    }
    if (this.parent.getLast().equals(this)) {
      this.parent.setLast(this.prev);
    }

    this.parent.updateIndex();
    return true;
  }

  /**
   * Overload rather than an override of Object.equals; it is false if either cache key is null.
   */
  public boolean equals(EhcacheDataNode node) {
    boolean rc = false;
    if ((this.cacheKey != null) && (node.getCacheKey() != null)) {
      rc = this.cacheKey.equals(node.getCacheKey());
    }
    return rc;
  }

  /**
   * Reads and removes the value under the old cache key, then stores it under a key generated from
   * the new name. A missing element is carried over as null.
   */
  public void setKey(String key) throws DataException {
    Object v = removeElement(this.cacheKey);
    this.key = key;
    this.cacheKey = EhcacheDataAdmin.generateEhcacheKey(key);
    setValue(v);
  }

  private Object removeElement(String cacheKey) throws DataException {
    Cache cache = this.parent.getCache();
    Element element = cache.get(cacheKey);
    Object o = null;
    if (element == null) {
      return null;
    }
    byte[] v = (byte[]) element.getObjectValue();
    o = EhcacheDataCoder.current().decode(v);
    cache.remove(cacheKey);
    return checkWrapper(o);
  }

  private Object checkWrapper(Object o) {
    Object value = o;
    if ((value != null) && (value instanceof EhcacheDataWrapper)) {
      value = ((EhcacheDataWrapper) value).getObject();
    }
    return value;
  }

  public EhcacheDataNode next() {
    return this.next;
  }

  public EhcacheDataNode prev() {
    return this.prev;
  }

  public void setNext(EhcacheDataNode next) {
    this.next = next;
  }

  public void setPrev(EhcacheDataNode prev) {
    this.prev = prev;
  }
}
