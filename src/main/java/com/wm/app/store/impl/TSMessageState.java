package com.wm.app.store.impl;

import com.wm.app.store.IMessageState;
import com.wm.util.Values;

/**
 * The state of one message of a message store, kept in the store beside the message: its id and
 * sequence number, its status (1 active, 2 delivered and waiting for its acknowledgement,
 * 3 rejected, 4 acknowledged, 5 expired), how often it was delivered, and when it was stored,
 * last delivered and acknowledged. As a record it also takes the details of a rejection or
 * failure, and while the message is handed out, the message itself.
 */
public class TSMessageState extends Values implements IMessageState {

  private static final long serialVersionUID = 1L;

  private static final String MSGID = "MSGID";
  private static final String SEQ = "SEQ";
  private static final String STATUS = "STATUS";
  private static final String TRANSACTED = "TRANSACTED";
  private static final String DELIVERIES = "DELIVERIES";
  private static final String PERSISTED = "TIME_PERSISTED";
  private static final String DELIVERED = "TIME_LAST_DELIVERY";
  private static final String ACKNACK = "TIME_ACK_NACK";
  private static final String MESSAGE = "MESSAGE";

  public TSMessageState() {
    super();
  }

  public TSMessageState(String msgid, long seq) {
    super();
    put(MSGID, msgid);
    put(SEQ, seq);
    put(STATUS, 1);
    put(DELIVERIES, 0);
    put(PERSISTED, System.currentTimeMillis());
  }

  public String getMsgId() {
    return getString(MSGID);
  }

  public long getMsgSequence() {
    return getLong(SEQ);
  }

  public int getStatus() {
    return getInt(STATUS);
  }

  /** @param transacted whether the change is made within the store's transaction */
  public void setStatus(int status, boolean transacted) {
    put(STATUS, status);
    put(TRANSACTED, transacted);
  }

  public boolean isActive() {
    return getStatus() == 1;
  }

  public boolean isPendingAck() {
    return getStatus() == 2;
  }

  public int getDeliveryCount() {
    return getInt(DELIVERIES);
  }

  public void incrDeliveryCount() {
    put(DELIVERIES, getDeliveryCount() + 1);
  }

  public long getTimePersisted() {
    return getLong(PERSISTED);
  }

  public long getTimeLastDelivery() {
    return getLong(DELIVERED);
  }

  public void setTimeLastDelivery() {
    put(DELIVERED, System.currentTimeMillis());
  }

  public void setTimeAckNack() {
    put(ACKNACK, System.currentTimeMillis());
  }

  public Object getMessage() {
    return get(MESSAGE);
  }

  public void setMessage(Object message) {
    put(MESSAGE, message);
  }

  public void removeMessage() {
    remove(MESSAGE);
  }
}
