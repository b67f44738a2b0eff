package com.wm.data;

import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;

/**
 * The cursor of a document that several threads or a backing store share: the same moves as
 * IDataCursor, each of which may fail with a DataException, plus an optional transaction.
 */
public interface IDataSharedCursor {

  void home() throws DataException;

  String getKey() throws DataException;

  void setKey(String key) throws DataException;

  Object getValue() throws DataException;

  Object getValueReference() throws DataException;

  void setValue(Object value) throws DataException;

  boolean delete() throws DataException;

  void insertBefore(String key, Object value) throws DataException;

  void insertAfter(String key, Object value) throws DataException;

  IData insertDataBefore(String key) throws DataException;

  IData insertDataAfter(String key) throws DataException;

  boolean next() throws DataException;

  boolean next(String key) throws DataException;

  boolean previous() throws DataException;

  boolean previous(String key) throws DataException;

  boolean first() throws DataException;

  boolean first(String key) throws DataException;

  boolean last() throws DataException;

  boolean last(String key) throws DataException;

  boolean hasMoreData() throws DataException;

  void destroy();

  IDataSharedCursor getCursorClone() throws DataException;

  boolean isTXNSupported();

  ITransaction startTXN() throws TransactionException;

  void txnJoin(ITransaction txn) throws TransactionException;

  void txnAborted() throws TransactionException;

  void txnCommitted() throws TransactionException;
}
