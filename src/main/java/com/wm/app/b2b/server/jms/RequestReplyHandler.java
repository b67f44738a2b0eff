/*
 * Routes JMS replies arriving on the alias's temporary queue to the request threads waiting for
 * them, matched by correlation ID. A caller creates an exchange before the reply can arrive. That
 * exchange puts a one-slot queue into the shared map under its correlation ID. The listener,
 * attached by startListener, looks up each incoming message's correlation ID and offers the
 * message to that queue. waitForReply then polls the queue for the remaining time and removes the
 * map entry, so each exchange serves one reply.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * RequestReplyHandler manages the creation of RequestReplyExchange objects as well as the starting and stopping of 
 * a shared MessageListener on the temporary queue of the connection alias.
 * 
 * Each reply received by the listener is handed to the exchange registered under the
 * reply's JMS correlation ID, where a waiting request thread can pick it up or time out.
 */
public class RequestReplyHandler {
	
	private ConnectionAlias _alias = null;
	private Object _messageListenerStartStopLock =  new Object();
	/**
	 * Keyed by correlation ID and written by request threads and the JMS delivery thread at once,
	 * which the concurrent map allows without extra locking.
	 */
	private ConcurrentHashMap<String, BlockingQueue<Message>> _map ;
	private RequestReplyListener _listener;
	private MessageConsumer _consumer;
	
	public RequestReplyHandler(ConnectionAlias alias) throws JMSSubsystemException {
		
		if (alias == null) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "RequestReplyHandler: alias"); 
		}
		this._alias = alias;
		
		this._map = new ConcurrentHashMap<String, BlockingQueue<Message>>();
		this._listener = new RequestReplyListener(this._alias);

		
	}
	
	public void startListener() throws JMSSubsystemException {
		 
		JournalLogger.log(998, 134,
				"[REQ_REPLY] Starting Listener for alias: " + this._alias.getName());

		
		// Serializes start and stop; each start replaces _consumer with a new consumer on a fresh
		// session.
		synchronized(this._messageListenerStartStopLock) {

			Destination dest = this._alias.getTemporaryQueue();
			Session session = this._alias.createSession(null, Session.AUTO_ACKNOWLEDGE);
			try {
				this._consumer = session.createConsumer(dest);
				this._consumer.setMessageListener(this._listener);
			} catch (JMSException e) {
				// The error is only logged, so startListener returns normally even when no
				// listener was attached.
				Server.logError(e);
			}
		}
		
	}
	
	public void stopListener() {
		
		JournalLogger.log(998, 134,
				"[REQ_REPLY] Stopping Listener for alias: " + this._alias.getName());
		
		synchronized(this._messageListenerStartStopLock) {
			// Drops every registered exchange; replies for them then find no entry and are
			// discarded, so their waiters time out.
			this._map.clear();
		}
	}
	
	public RequestReplyExchange createRequestReplyExchange(String correlationId, long timeout) throws JMSSubsystemException {
		
		return new RequestReplyExchange(correlationId, timeout);
	}

	public class RequestReplyExchange {
		LinkedBlockingQueue<Message> _replyQueue;
		String _tag;
		long _startTime = 0;
		long _wait;
		
		RequestReplyExchange(String correlationId, long timeout) throws JMSSubsystemException {
			
			if (correlationId == null) {
				throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "RequestReplyExchange: tag"); 
			}
			this._tag = correlationId;
			// A negative timeout becomes 1 ms, zero waits without practical limit, and a positive
			// value is taken as milliseconds.
			if (timeout < 0) {
				_wait = 1;
			} 
			else if (timeout == 0) {
				_wait = Long.MAX_VALUE;
			}
			else {
				_wait = timeout;
			}
			// With capacity one, a second reply under the same ID makes offer return false and is
			// lost.
			this._replyQueue = new LinkedBlockingQueue<Message>(1);
			  
			// Registering here, before any wait, keeps an early reply; an existing entry with the
			// same ID is replaced.
			RequestReplyHandler.this._map.put(correlationId, this._replyQueue );
		}
		
		public void startTimer() {
			_startTime = System.currentTimeMillis();
			}
		
		public Message waitForReply() {
			long timeout;
			
			if (_startTime == 0) {
				timeout = this._wait;
			}
			else {
				long now = System.currentTimeMillis();
				// For example, with a 5000 ms wait started 2000 ms ago, the poll waits 3000 ms;
				// after 6000 ms the result is -1000, raised to 1 below.
				timeout = this._wait - (now - _startTime);
			}
			if (timeout < 0) {
					timeout = 1;
			}

			Message message = null;
			try {
				// Returns null on timeout or interruption.
				message = this._replyQueue.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// no logging, just pass. 
			} finally {
				// Runs on every outcome, so the exchange is single-use.
				RequestReplyHandler.this._map.remove(this._tag);
				this._replyQueue = null;
			}
			return message;
		}
		
		public void close() {
			// Unregisters without waiting, for a request that gives up before calling
			// waitForReply.
			RequestReplyHandler.this._map.remove(this._tag);
		}
	}	
	
	public class RequestReplyListener implements MessageListener {

		ConnectionAlias _alias = null; 
		
		public RequestReplyListener(ConnectionAlias alias) {
			this._alias = alias;
		}
		
		@Override
		public void onMessage(Message message)  {


			String key = null;
			try {
				key = message.getJMSCorrelationID();
			} catch (JMSException e) {
				// A failed read leaves key null, so the message is ignored.
				Server.logError(e);
			}
			if (key != null) {
				BlockingQueue<Message> messageExchange = RequestReplyHandler.this._map.get(key);
				if (messageExchange != null) {
					// The reply is held until the requesting thread polls for it, even if it
					// arrives before that thread starts waiting.
					messageExchange.offer(message);
				}
			}
		}
	}
}
