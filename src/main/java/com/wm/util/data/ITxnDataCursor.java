package com.wm.util.data;

import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;

/**
 * The cursor of a TxnData. The "Volatile" inserts add elements that are bookkeeping only (indexes
 * rebuilt from the data itself): they are not taken back when the transaction aborts.
 */
public interface ITxnDataCursor extends IDataSharedCursor {

  void insertAfterVolatile(String key, Object value) throws DataException;

  void insertBeforeVolatile(String key, Object value) throws DataException;

  IData insertDataAfterVolatile(String key) throws DataException;
}
