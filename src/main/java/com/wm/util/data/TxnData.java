package com.wm.util.data;

import com.wm.data.IData;
import com.wm.data.IDataAdmin;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A document whose changes can be made in transactions. A cursor's startTXN begins one, other
 * cursors join it, and every document (nested ones too) that a joined cursor changes is copied
 * before its first change; abortTXN puts those copies back, commitTXN keeps the changes. Changes
 * through a cursor outside any transaction take effect at once. Nested documents read through a
 * cursor come back as TxnData too, so their cursors take part in the same way.
 */
public class TxnData implements IData, IDataAdmin {

  private final Values data;
  private volatile boolean closed;

  protected TxnData(Values data) {
    this.data = data;
  }

  public static TxnData create() {
    return new TxnData(new Values());
  }

  /** A transactional view of data (of a copy of its pairs when it is no Values). */
  public static TxnData create(IData data) {
    return new TxnData(data == null ? new Values() : Values.use(data));
  }

  /** The transactional document itself (this object). */
  public IData getData() {
    return this;
  }

  public IDataCursor getCursor() {
    return new Cursor(data.getCursor());
  }

  public IDataSharedCursor getSharedCursor() {
    if (closed) {
      throw new IllegalStateException("transactional data closed");
    }
    return new Cursor(data.getCursor());
  }

  /** The number of elements of the document. */
  public int size() {
    return data.size();
  }

  /** No new shared cursors can be had afterwards. */
  public void close() {
    closed = true;
  }

  public IDataIndexCursor getIndexCursor() {
    throw new UnsupportedOperationException("IDataIndexCursor not supported");
  }

  public IDataHashCursor getHashCursor() {
    throw new UnsupportedOperationException("IDataHashCursor not supported");
  }

  public IDataTreeCursor getTreeCursor() {
    throw new UnsupportedOperationException("IDataTreeCursor not supported");
  }

  /** A nested plain document is read as TxnData; a kind of Values of its own (a message state) as itself. */
  static Object wrap(Object o) {
    return o != null && o.getClass() == Values.class ? new TxnData((Values) o) : o;
  }

  /** A transaction: the copies of the documents its cursors changed, taken before the change. */
  static final class Txn implements ITransaction {
    private final IdentityHashMap<Values, Object[][]> saved =
        new IdentityHashMap<Values, Object[][]>();
    private final ArrayList<Cursor> cursors = new ArrayList<Cursor>();
    private boolean done;

    synchronized void before(Values d) {
      if (!saved.containsKey(d)) {
        saved.put(d, d.getValueArray());
      }
    }

    public synchronized void joinTXN(IDataSharedCursor cursor) throws TransactionException {
      if (done) {
        throw new TransactionException("transaction already ended");
      }
      if (!(cursor instanceof Cursor)) {
        throw new TransactionException("cursor of another kind of document");
      }
      ((Cursor) cursor).txn = this;
      cursors.add((Cursor) cursor);
    }

    public synchronized void commitTXN() throws TransactionException {
      end();
    }

    public synchronized void abortTXN() throws TransactionException {
      for (Map.Entry<Values, Object[][]> e : saved.entrySet()) {
        Values d = e.getKey();
        synchronized (d) {
          d.clear();
          for (Object[] kv : e.getValue()) {
            d.append((String) kv[0], kv[1]);
          }
        }
      }
      end();
    }

    private void end() {
      saved.clear();
      for (Cursor c : cursors) {
        if (c.txn == this) {
          c.txn = null;
        }
      }
      cursors.clear();
      done = true;
    }
  }

  /** The cursor: moves on the document's own cursor, records changes for its transaction. */
  final class Cursor implements ITxnDataCursor, IDataCursor {

    private final IDataCursor c;
    Txn txn;

    Cursor(IDataCursor c) {
      this.c = c;
    }

    private void change() {
      Txn t = txn;
      if (t != null) {
        t.before(data);
      }
    }

    public void home() {
      c.home();
    }

    public String getKey() {
      return c.getKey();
    }

    public void setKey(String key) {
      change();
      c.setKey(key);
    }

    public Object getValue() {
      return wrap(c.getValue());
    }

    public Object getValueReference() {
      return getValue();
    }

    public void setValue(Object value) {
      change();
      c.setValue(unwrap(value));
    }

    public boolean delete() {
      change();
      return c.delete();
    }

    public void insertBefore(String key, Object value) {
      change();
      c.insertBefore(key, unwrap(value));
    }

    public void insertAfter(String key, Object value) {
      change();
      c.insertAfter(key, unwrap(value));
    }

    public IData insertDataBefore(String key) {
      Values v = new Values();
      insertBefore(key, v);
      return new TxnData(v);
    }

    public IData insertDataAfter(String key) {
      Values v = new Values();
      insertAfter(key, v);
      return new TxnData(v);
    }

    public void insertAfterVolatile(String key, Object value) {
      c.insertAfter(key, unwrap(value));
    }

    public void insertBeforeVolatile(String key, Object value) {
      c.insertBefore(key, unwrap(value));
    }

    public IData insertDataAfterVolatile(String key) {
      Values v = new Values();
      c.insertAfter(key, v);
      return new TxnData(v);
    }

    public boolean next() {
      return c.next();
    }

    public boolean next(String key) {
      return c.next(key);
    }

    public boolean previous() {
      return c.previous();
    }

    public boolean previous(String key) {
      return c.previous(key);
    }

    public boolean first() {
      return c.first();
    }

    public boolean first(String key) {
      return c.first(key);
    }

    public boolean last() {
      return c.last();
    }

    public boolean last(String key) {
      return c.last(key);
    }

    public boolean hasMoreData() {
      return c.hasMoreData();
    }

    public void destroy() {
      c.destroy();
    }

    /** A copy at the same place, in the same transaction. */
    public Cursor getCursorClone() {
      Cursor k = new Cursor(c.getCursorClone());
      k.txn = txn;
      return k;
    }

    public boolean isTXNSupported() {
      return true;
    }

    /** Begins a transaction and joins this cursor to it. */
    public ITransaction startTXN() throws TransactionException {
      Txn t = new Txn();
      t.joinTXN(this);
      return t;
    }

    public void txnJoin(ITransaction t) throws TransactionException {
      t.joinTXN(this);
    }

    public void txnAborted() {
      txn = null;
    }

    public void txnCommitted() {
      txn = null;
    }
  }

  private static Object unwrap(Object o) {
    return o instanceof TxnData ? ((TxnData) o).data : o;
  }
}
