/*
 * Forwards each put, one message or an array, to the LWQSimpleQueue it was built with and keeps no
 * state besides that queue.
 */
package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;

/**
 * Puts messages into a lightweight simple queue.
 */
public class LWQSimpleQueueProducer implements ISimpleQueueProducer {

	private final LWQSimpleQueue _queue;

	public LWQSimpleQueueProducer(LWQSimpleQueue queue) {
		_queue = queue;
	}

	public void put(Object msg) throws TSException {
		_queue.put(msg);
	}

	public void put(Object[] msgs) throws TSException {
		_queue.put(msgs);
	}
}
