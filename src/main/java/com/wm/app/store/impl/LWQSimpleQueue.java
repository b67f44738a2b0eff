/*
 * Adapts an explicit-acknowledgement queue to the ISimpleQueue interface. put encodes objects to
 * bytes with DataCoder and inserts them as message bodies, while get and getWait remove messages
 * and decode their bodies back. ack and nack forward to the queue's acknowledge and recover.
 * Producers and consumers are built around this instance, notification registration goes to the
 * owning factory, and LwqException is wrapped in TSException throughout.
 */
package com.wm.app.store.impl;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;
import com.wm.util.codec.DataCoder;

public class LWQSimpleQueue implements ISimpleQueue {
	
	private ExplicitAckQueue _queue;
	
	private LWQSimpleQueueFactory _queueFactory;
	
	private boolean _closed = false;
	
	/**
	 * The factory is kept only so registerNotify can delegate to it; the queue is closed by this
	 * object's close.
	 */
	public LWQSimpleQueue(LWQSimpleQueueFactory queueFactory, ExplicitAckQueue queue, String queueName) {
		_queue = queue;
		_queueFactory = queueFactory;
	}
	
	public void close() throws TSException {
		_queue.close();
		// The flag is set only after the queue closes successfully, so if close throws, isClosed
		// still reports false.
		_closed = true;
	}

	public ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException {
		return new LWQSimpleQueueConsumer((LWQSimpleQueue)this);
	}

	public ISimpleQueueProducer createSimpleQueueProducer() throws TSException {
		return new LWQSimpleQueueProducer((LWQSimpleQueue)this);
	}

	public String getId() {
		return _queue.getQueueId();
	}

	public boolean isAtLeastOnce() throws TSException {
		return true;
	}

	public boolean isAtMostOnce() throws TSException {
		return false;
	}

	public boolean isClosed() throws TSException {
		return _closed;
	}

	public boolean isEmpty() throws TSException {
		boolean result = false;
		try {
			result = (_queue.getNumberOfMessages() == 0);
		} catch(LwqException e) {
			throw new TSException(e);
		}
		return result;
		
	}

	public void registerNotify(INotifyListener listener) throws TSException {
		_queueFactory.registerNotify(this, listener);
	}

	public int size() throws TSException {
		int result = -1;
		try {
			// The long count is narrowed to int by a cast; the initial -1 is never returned
			// because the catch always rethrows.
			result = (int)_queue.getNumberOfMessages();
		} catch(LwqException e) {
			throw new TSException(e);
		}
		return result;		
	}

	public void put(Object msg) throws TSException {
		try {
			// A null message is dropped without queuing anything.
			if (msg == null) {
				return;
			}
			Message lwqMsg = _queue.createMessage();
            byte [] bytes = DataCoder.encode(msg);
			lwqMsg.setBody(bytes);
			_queue.insert(lwqMsg);
		} catch(LwqException e) {
			throw new TSException(e);
		} catch(Exception e) {
			throw new TSException(e);
		}
	}

	public void put(Object[] msgs) throws TSException {
		try {
			// A null or empty array does nothing; otherwise every message is built first and then
			// inserted with a single insert call.
			if (msgs == null || msgs.length == 0) {
				return;
			}
			Message[] lwqMsgs = new Message[msgs.length];
			int i = 0;
			for(Object obj: msgs) {
				Message lwqMsg = _queue.createMessage();
	            byte [] bytes = DataCoder.encode(obj);
				lwqMsg.setBody(bytes);
				lwqMsgs[i] = lwqMsg;
				i++;
			}
			_queue.insert(lwqMsgs);
		} catch(LwqException e) {
			throw new TSException(e);
		} catch(Exception e) {
			throw new TSException(e);
		}
	}

	public void ack() throws TSException {
		try {
			_queue.acknowledge();
		} catch(LwqException e) {
			throw new TSException(e);
		}
	}

	public void nack() throws TSException {
		try {
			_queue.recover();
		} catch(LwqException e) {
			throw new TSException(e);
		}
	}

	public Object get() throws TSException {
		// -1 is clamped to 0 by getWait before remove is called, so get waits exactly as remove
		// does with a timeout of 0.
		return getWait(-1);
	}

	public Object[] get(int count) throws TSException {
			return getWait(count, -1);
	}

	public Object getWait(int time) throws TSException {
		if (time < 0) {
			time = 0;
		}
		Message msg = null;
		try {
			// An interruption leaves msg null, so the caller gets null, the same as when no
			// message arrives.
			msg = _queue.remove(time);
		} catch(java.lang.InterruptedException e) {
		// do nothing, return null
		} catch(LwqException le) {
			throw new TSException(le);
		}
		Object returnMsg = null;
		if (msg != null) {
			// The body is the byte array that put stored, and decode reverses DataCoder.encode.
			byte [] bytes = (byte[])msg.getBody();
			try {
				returnMsg = DataCoder.decode(bytes);
			} catch(Exception e) {
				throw new TSException(e);
			}			
		}
		return returnMsg;
	}

	public Object[] getWait(int count, int time) throws TSException {
		Message[] msgs = null;
		if (time < 0) {
			time = 0;
		}
		try {
			msgs = _queue.remove(count, time);
		} catch(java.lang.InterruptedException e) {
			// do nothing, null
		} catch(LwqException le) {
			throw new TSException(le);
		}
		
		// If remove returns null or is interrupted, an empty array is returned instead of null.
		Object[] returnMsgs = null;
		if (msgs != null) {
			returnMsgs = new Object[msgs.length];
			for(int i=0; i < msgs.length; i++) {
				byte [] bytes = (byte[])msgs[i].getBody();
				Object returnMsg = null;
				try {
					returnMsg = DataCoder.decode(bytes);
				} catch(Exception e) {
					// A decode failure on any message throws, so no part of the batch is returned.
					throw new TSException(e);
				}
				returnMsgs[i] = returnMsg;
			}
		} else {
			returnMsgs = new Object[0];
		}
		return returnMsgs;		
		
	}
	

}
