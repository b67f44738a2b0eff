/*
 * Forwards each get, wait, ack and nack to the LWQSimpleQueue it was built with. It holds nothing
 * else, so all state lives in that queue and is shared by every consumer and producer over the
 * same queue object.
 */
package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.TSException;

/**
 * Gets messages from a lightweight simple queue.
 */
public class LWQSimpleQueueConsumer implements ISimpleQueueConsumer {

	private final LWQSimpleQueue _queue;

	public LWQSimpleQueueConsumer(LWQSimpleQueue queue) {
		_queue = queue;
	}

	public Object get() throws TSException {
		return _queue.get();
	}

	public Object[] get(int count) throws TSException {
		return _queue.get(count);
	}

	public Object getWait(int time) throws TSException {
		return _queue.getWait(time);
	}

	public Object[] getWait(int count, int time) throws TSException {
		return _queue.getWait(count, time);
	}

	public void ack() throws TSException {
		_queue.ack();
	}

	public void nack() throws TSException {
		_queue.nack();
	}
}
