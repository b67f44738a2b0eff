package com.wm.app.store.impl;

import com.wm.app.store.IProducer;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.txn.ITransaction;

/**
 * A producer of an endpoint: a message store kept under the endpoint, in which messages wait to
 * be sent on.
 */
public class TSProducer extends TSMessageStore implements IProducer {

  public TSProducer(TSEndPoint endpoint, IData container, String id, ITransaction txn) throws TSException {
    super(endpoint, container, id, txn);
  }

  public TSProducer(TSEndPoint endpoint, IData container, String id, byte ackmode, boolean transacted,
      long acktimeout, long histlife, ITransaction txn) throws TSException {
    super(endpoint, container, id, ackmode, transacted, acktimeout, histlife, txn);
  }
}
