package com.wm.app.store;

/**
 * The state of a message in a message store. Status: 1 active, 2 delivered and waiting for its
 * acknowledgement, 3 rejected, 4 acknowledged, 5 expired.
 */
public interface IMessageState {

    String getMsgId();

    long getMsgSequence();

    int getStatus();

    boolean isActive();

    boolean isPendingAck();

    int getDeliveryCount();

    long getTimePersisted();

    long getTimeLastDelivery();
}
