package com.wm.app.store;

/**
 * A producer of an endpoint: the message store in which messages wait to be sent on.
 */
public interface IProducer extends IMessageStore {
}
