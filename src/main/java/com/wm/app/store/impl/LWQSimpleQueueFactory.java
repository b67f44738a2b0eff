/*
 * Each factory wraps a guaranteed queue store, and create opens an explicit-ack queue there and
 * wraps it in an LWQSimpleQueue. registerNotify parks a listener in _notify until the daemon
 * thread, started on the first registration, sees its queue non-empty. The thread then removes the
 * entry and calls the listener outside the lock.
 */
package com.wm.app.store.impl;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.wm.app.store.IMessageQueueFactory;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.TSException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes simple queues over a guaranteed (file backed) lightweight queue store, one factory for
 * each store id. It also tells registered listeners, once each, when their queue holds messages;
 * a daemon thread looks at the registered queues every half second.
 */
public class LWQSimpleQueueFactory implements IMessageQueueFactory {

	private static final long NOTIFY_INTERVAL = 500;
	private static final Map<String, LWQSimpleQueueFactory> _factories = new HashMap<String, LWQSimpleQueueFactory>();

	private final QueueStore _store;
	private final Map<LWQSimpleQueue, INotifyListener> _notify = new LinkedHashMap<LWQSimpleQueue, INotifyListener>();
	private Thread _notifier;

	/**
	 * Synchronized on the class, so callers with the same id share one factory. A failed store
	 * lookup caches nothing and throws a TSException wrapping the LwqException.
	 */
	public static synchronized LWQSimpleQueueFactory getInstance(String storeId) throws TSException {
		LWQSimpleQueueFactory f = _factories.get(storeId);
		if (f == null) {
			try {
				f = new LWQSimpleQueueFactory(QueueStoreFactory.getInstance().getQueueStore(storeId, Message.StorageType.Guaranteed));
			} catch (LwqException e) {
				throw new TSException(e);
			}
			_factories.put(storeId, f);
		}
		return f;
	}

	private LWQSimpleQueueFactory(QueueStore store) {
		_store = store;
	}

	public ISimpleQueue create(String name, long size, Class queueType) throws TSException {
		try {
			if (!_store.queueExists(name))
				_store.createQueue(name, queueType);
			ExplicitAckQueue queue = _store.openExplicitAckQueue(name);
			// A size of 0 or less means no limit: size 0 becomes Long.MAX_VALUE, while size 100
			// stays 100.
			queue.setMaximumSize(size > 0 ? size : Long.MAX_VALUE);
			return new LWQSimpleQueue(this, queue, name);
		} catch (LwqException e) {
			throw new TSException(e);
		}
	}

	/** Tells the listener once, as soon as the queue holds messages. */
	synchronized void registerNotify(LWQSimpleQueue queue, INotifyListener listener) {
		// The map is keyed by queue, so registering again for the same queue replaces the earlier
		// listener.
		_notify.put(queue, listener);
		if (_notifier == null) {
			// The thread is made once per factory and never replaced; it returns only when
			// interrupted during its sleep.
			_notifier = new Thread(this::notifyLoop, "LWQ-Notify-" + _store.getId());
			_notifier.setDaemon(true);
			_notifier.start();
		}
	}

	private void notifyLoop() {
		while (true) {
			// Entries are copied out so handleEvent runs without the factory's lock, and a
			// listener may call registerNotify again from inside it without blocking.
			Map<LWQSimpleQueue, INotifyListener> ready = new LinkedHashMap<LWQSimpleQueue, INotifyListener>();
			synchronized (this) {
				for (Iterator<Map.Entry<LWQSimpleQueue, INotifyListener>> it = _notify.entrySet().iterator(); it.hasNext();) {
					Map.Entry<LWQSimpleQueue, INotifyListener> e = it.next();
					try {
						if (e.getKey().isClosed()) {
							it.remove();
						} else if (e.getKey().size() > 0) {
							ready.put(e.getKey(), e.getValue());
							it.remove();
						}
					} catch (TSException ex) {
						// A queue whose size can't be read is dropped without its listener being
						// told.
						it.remove();
					}
				}
			}
			for (Map.Entry<LWQSimpleQueue, INotifyListener> e : ready.entrySet()) {
				try {
					e.getValue().handleEvent(e.getKey());
				} catch (RuntimeException ex) {
					// a failing listener does not stop the others
				}
			}
			try {
				Thread.sleep(NOTIFY_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
