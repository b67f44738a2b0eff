/*
 * Cursor over a doubly linked list of EhcacheDataNode objects whose ends are kept by an
 * EhcacheDataIndex, giving the IDataSharedCursor navigation and edit operations. Navigation
 * methods only move the current node reference, while reads and edits are wrapped in an Ehcache
 * transaction from EhcacheDataAdmin's cache manager. Each wrapped method calls startTransaction,
 * does its work, then commit, or rollback on failure, and the thread context class loader is
 * switched to Ehcache's loader for that span and restored afterwards. Inserts link the new node,
 * fix the index's first and last ends, then call updateIndex.
 */
package com.wm.app.b2b.server.util.data.ehcache;

import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;

import net.sf.ehcache.Cache;

public class EhcacheDataCursor implements IDataSharedCursor {

  private EhcacheData      data;
  private EhcacheDataIndex index;
  /**
   * Null means the cursor sits before the first node: next() then moves to the first node, and the
   * inserts add at the list's front or back.
   */
  private EhcacheDataNode  current;
  /**
   * Loader saved by startTransaction and put back by commit or rollback.
   */
  private ClassLoader      currentLoader = null;

  public EhcacheDataCursor(EhcacheData data) {
    this.data = data;
    this.index = data.getIndex();
    this.current = null;
  }

  /**
   * The clone shares the same data, index and node objects, so it starts at the same position and
   * both cursors see the same list.
   */
  public EhcacheDataCursor(EhcacheDataCursor cursor) {
    this.data = cursor.getData();
    this.index = cursor.getIndex();
    this.current = cursor.getCurrent();
    this.currentLoader = cursor.getCurrentLoader();
  }

  public EhcacheData getData() {
    return this.data;
  }

  public EhcacheDataIndex getIndex() {
    return this.index;
  }

  public EhcacheDataNode getCurrent() {
    return this.current;
  }

  public ClassLoader getCurrentLoader() {
    return this.currentLoader;
  }

  /**
   * The transaction hooks do nothing; isTXNSupported reports false.
   */
  public void txnJoin(ITransaction txn) throws TransactionException {
  }

  public void txnAborted() throws TransactionException {
  }

  public void txnCommitted() throws TransactionException {
  }

  public void home() throws DataException {
    this.current = this.index.getFirst();
  }

  public String getKey() throws DataException {
    if (this.current != null) {
      return this.current.getKey();
    }
    return null;
  }

  /**
   * Catches Throwable rather than Exception, so errors as well as exceptions cause a rollback and
   * are wrapped in DataException.
   */
  public Object getValue() throws DataException {
    Object o = null;
    try {
      startTransaction();
      if (this.current != null) {
        o = this.current.getValue();
      }
      commit();
    } catch (Throwable e) {
      rollback();
      throw new DataException(e);
    }
    return o;
  }

  /**
   * No separate reference form exists; the value comes back exactly as getValue returns it.
   */
  public Object getValueReference() throws DataException {
    return getValue();
  }

  /**
   * With no current node or a null key nothing changes, but a transaction is still opened and
   * committed; updateIndex runs after a rename so the index reflects the new key.
   */
  public void setKey(String key) throws DataException {
    try {
      startTransaction();
      if ((this.current != null) && (key != null)) {
        this.current.setKey(key);
        this.index.updateIndex();
      }
      commit();
    } catch (Exception e) {
      rollback();
      throw new DataException(e);
    }
  }

  public void setValue(Object value) throws DataException {
    try {
      startTransaction();
      if (this.current != null) {
        this.current.setValue(value);
      }
      commit();
    } catch (Exception e) {
      rollback();
      throw new DataException(e);
    }
  }

  /**
   * After deleting, the cursor moves to the next node. With list A,B,C at B, B is deleted, the
   * cursor lands on C and the delete result is returned; at C there is no next, so the cursor goes
   * to the index's last node and false is returned even if the delete succeeded.
   */
  public boolean delete() throws DataException {
    boolean rc = false;
    try {
      startTransaction();
      if (this.current != null) {
        rc = this.current.delete();
        this.current = this.current.next();
        if (this.current == null) {
          this.current = this.index.getLast();
          rc = false;
        }
      }
      commit();
    } catch (Exception e) {
      rollback();
      throw new DataException(e);
    }
    return rc;
  }

  /**
   * With no current node the new node is linked in front of the existing first node, and it
   * becomes the first node (and the last when the list was empty).
   */
  public void insertBefore(String key, Object value) throws DataException {
    try {
      startTransaction();
      EhcacheDataNode cNext = null;
      EhcacheDataNode cPrev = null;
      EhcacheDataNode newNode = null;

      if (this.current == null) {
        cNext = this.index.getFirst();
        newNode = new EhcacheDataNode(cNext, cPrev, this.index, key, value);
        if (cNext != null) {
          cNext.setPrev(newNode);
        }
        this.current = newNode;
      } else {
        cPrev = this.current.prev();
        cNext = this.current;
        newNode = new EhcacheDataNode(cNext, cPrev, this.index, key, value);
        this.current.setPrev(newNode);
        if (cPrev != null) {
          cPrev.setNext(newNode);
        }
        this.current = newNode;
      }
      // A new node with no previous node is now the head; on an empty list both this and the next
      // check hold, so it becomes first and last.
      if (this.current.prev() == null) {
        this.index.setFirst(newNode);
      }
      if (this.current.next() == null) {
        this.index.setLast(newNode);
      }

      this.index.updateIndex();

      commit();
    } catch (Exception e) {
      rollback();
      throw new DataException(e);
    }
  }

  /**
   * Mirror of insertBefore. The new node is linked between the current node and its old next node,
   * or after the last node when there is no current node, and the cursor moves onto it.
   */
  public void insertAfter(String key, Object value) throws DataException {
    try {
      startTransaction();
      EhcacheDataNode cNext = null;
      EhcacheDataNode cPrev = null;
      EhcacheDataNode newNode = null;

      // With no current node the new node is appended: for list A,B it gets prev B, B points to
      // it, and since its next is null it becomes the last node.
      if (this.current == null) {
        cPrev = this.index.getLast();
        newNode = new EhcacheDataNode(cNext, cPrev, this.index, key, value);
        if (cPrev != null) {
          cPrev.setNext(newNode);
        }
        this.current = newNode;
      } else {
        cNext = this.current.next();
        cPrev = this.current;
        newNode = new EhcacheDataNode(cNext, cPrev, this.index, key, value);
        this.current.setNext(newNode);
        if (cNext != null) {
          cNext.setPrev(newNode);
        }

        this.current = newNode;
      }
      if (this.current.prev() == null) {
        this.index.setFirst(newNode);
      }
      if (this.current.next() == null) {
        this.index.setLast(newNode);
      }

      this.index.updateIndex();

      commit();
    } catch (Exception e) {
      rollback();
      throw new DataException(e);
    }
  }

  /**
   * A child EhcacheData is created from this data and key, stored as the new node's value, and
   * returned so the caller can fill it.
   */
  public IData insertDataBefore(String key) throws DataException {
    EhcacheData d = EhcacheData.create(this.data, key);
    insertBefore(key, d);
    return d;
  }

  public IData insertDataAfter(String key) throws DataException {
    EhcacheData d = EhcacheData.create(this.data, key);
    insertAfter(key, d);
    return d;
  }

  /**
   * From the before-first position this moves to the first node; at the last node it stays put and
   * returns false, and on an empty list it returns false.
   */
  public boolean next() throws DataException {
    boolean rc = false;
    if ((this.current != null) && (this.current.next() != null)) {
      this.current = this.current.next();
      rc = true;
    }
    if ((this.current == null) && (this.index.getFirst() != null)) {
      this.current = this.index.getFirst();
      rc = true;
    }
    return rc;
  }

  /**
   * Unlike next, this never returns to the before-first position: at the first node or with no
   * current node it returns false and leaves the cursor as it was.
   */
  public boolean previous() throws DataException {
    boolean rc = false;
    if ((this.current != null) && (this.current.prev() != null)) {
      this.current = this.current.prev();
      rc = true;
    }
    return rc;
  }

  public boolean first() throws DataException {
    boolean rc = false;
    this.current = this.index.getFirst();
    if (this.current != null) {
      rc = true;
    }
    return rc;
  }

  public boolean last() throws DataException {
    boolean rc = false;
    this.current = this.index.getLast();
    if (this.current != null) {
      rc = true;
    }
    return rc;
  }

  /**
   * Uses the same two conditions as next(), so it is true exactly when next() would move.
   */
  public boolean hasMoreData() throws DataException {
    if (((this.current != null) && (this.current.next() != null))
            || ((this.current == null) && (this.index.getFirst() != null))) {
      return true;
    }
    return false;
  }

  /**
   * The cursor must not be used after this, since its index reference is gone.
   */
  public void destroy() {
    this.data = null;
    this.index = null;
    this.current = null;
  }

  public IDataSharedCursor getCursorClone() throws DataException {
    return new EhcacheDataCursor(this);
  }

  /**
   * On a miss the cursor is set to null, leaving it before the first node rather than where it
   * was.
   */
  public boolean first(String key) throws DataException {
    this.current = findKey(this.index.getFirst(), true, key);
    if (this.current != null) {
      return true;
    }
    return false;
  }

  public boolean last(String key) throws DataException {
    this.current = findKey(this.index.getLast(), false, key);
    if (this.current != null) {
      return true;
    }
    return false;
  }

  /**
   * The search begins after the current node, so the current node itself never matches; on a miss
   * the position is unchanged.
   */
  public boolean next(String key) throws DataException {
    if (this.current == null) {
      return false;
    }
    EhcacheDataNode node = findKey(this.current.next(), true, key);
    if (node != null) {
      this.current = node;
      return true;
    }
    return false;
  }

  public boolean previous(String key) throws DataException {
    if (this.current == null) {
      return false;
    }
    EhcacheDataNode node = findKey(this.current.prev(), false, key);
    if (node != null) {
      this.current = node;
      return true;
    }
    return false;
  }

  public boolean isTXNSupported() {
    return false;
  }

  public ITransaction startTXN() throws TransactionException {
    return null;
  }

  /**
   * Recursive walk, one call per node visited, comparing keys with equals; a null start node or
   * null key yields null.
   */
  private EhcacheDataNode findKey(EhcacheDataNode node, boolean forward, String key) {
    EhcacheDataNode n = node;

    if ((node == null) || (key == null)) {
      return null;
    }

    if (node.getKey().equals(key)) {
      return n;
    }

    if (forward) {
      n = n.next();
    } else {
      n = n.prev();
    }

    n = findKey(n, forward, key);

    return n;
  }

  /**
   * The caller's loader is saved before switching; if begin fails the loader is restored here and
   * the exception passed on. Begin is given a 300 second transaction timeout.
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

  /**
   * The finally block restores the loader even when commit throws; the caller's catch then also
   * calls rollback.
   */
  private void commit() throws Exception {
    try {
      EhcacheDataAdmin.getCacheManager().getTransactionController().commit();
    } finally {
      Thread.currentThread().setContextClassLoader(this.currentLoader);
    }
  }

  /**
   * Rollback failures are swallowed so that the original exception is the one wrapped in
   * DataException.
   */
  private void rollback() {
    try {
      EhcacheDataAdmin.getCacheManager().getTransactionController().rollback();
    } catch (Exception e) {
    } finally {
      Thread.currentThread().setContextClassLoader(this.currentLoader);
    }
  }
}
