package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.ArrayList;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.naming.InitialContext;

/**
 * A SerialConsumer manages an instance of a Consumer executing
 * within a ControlledConsumerThread, which receives and processes one message at
 * a time.
 * 
 * Each instance maintains its own consumer context (session and consumer(s)).
 */
class SerialConsumer extends Consumer {
	
    private ConsumerContext _consumerContext;
	private MessageConsumer[] _messageConsumers;
	private boolean _isJoin;
	
	private boolean _isProcessing = false;
	private long idleTime=0L;
    
	private static final boolean REUSE_TX_SESSION =
        Config.getBooleanProperty(true, "watt.server.jms.trigger.reuseJmsTxSession");
    
	private static int NIRVANA_POLLING_INTERVAL;
	private static final int NIRVANA_JOIN_POLLING_INTERVAL = 10;    //10ms
		
	private static final String PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY = "watt.server.jms.trigger.serial.primaryThread.pollingInterval";

	private static final int PRIMARYTHREAD_POLLING_INTERVAL_DEFAULT = 500;      // 500ms
		
	private static final int PRIMARYTHREAD_POLLING_INTERVAL = Config.getPositiveIntProperty(
		        PRIMARYTHREAD_POLLING_INTERVAL_DEFAULT, PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY);
	
	static {
		// The Nirvana interval is never below 3 s; for example a 500 ms setting still polls
		// Nirvana for 3000 ms, while 5000 ms is used as is.
		if (PRIMARYTHREAD_POLLING_INTERVAL > 3000) {   // 3 seconds
	        NIRVANA_POLLING_INTERVAL = PRIMARYTHREAD_POLLING_INTERVAL;
		} else {
			NIRVANA_POLLING_INTERVAL = 3000;
		}
	}
    
	/**
	 * Create and initialize a SerialConsumer instance.
	 * 
	 * @param alias
	 * 	ConnectionAlias associated with the underlying Trigger.
	 * @param trigger
	 * 	Trigger being serviced.
	 * @param group
	 * 	ControlledConsumerThreadPool for the trigger.
	 * @param consumerContextFactory
	 * 	ConsumerContextFactory for the trigger.
	 * @throws JMSSubsystemException
	 * 	If an error occurs initializing the consumer.
	 */
	protected SerialConsumer(ConnectionAlias alias, JMSTrigger trigger,
			ControlledConsumerThreadPool group,
			ConsumerContextFactory consumerContextFactory) 
		throws JMSSubsystemException, ResourceUnavailableException {
		super(alias, trigger, group, consumerContextFactory);
		_consumerContext = _contextFactory.createConsumerContext();
		_messageConsumers = _consumerContext.getMessageConsumers();
		_isJoin = (_messageConsumers.length > 1);
	}

	/**
	 * Receive and process messages from the consumer(s).
	 */
	@Override
    protected void receiveMessages() throws Exception {
       	// idleTime marks the start of an idle stretch; it is reset to zero after a message is
       	// processed.
       	if(idleTime==0L){
       		idleTime=System.currentTimeMillis();        			
       	}
       	else{     		
       		// After the polling session timeout with no message, the session and consumers are
       		// rebuilt and the idle clock restarts.
       		if ((System.currentTimeMillis() - idleTime) > POLLING_SESSION_TIMEOUT) {
       			// recreate the consumer context once the polling session timeout has passed
       			_consumerContext.destroy();
       			_consumerContext = _contextFactory.createConsumerContext();
       			_messageConsumers = _consumerContext.getMessageConsumers();
       			JournalLogger.logDebugPlus(2, 114, 134, Thread.currentThread().getName());
       			idleTime=0L;
       		} 
       	}
       	
		if (_alias.isNirvana()) {
		 if (_isJoin){   // Joined consumer
	    	 int timeOut;
	    	  // An idle join context waits the full interval on its first consumer only; after a
	    	  // message it just checks briefly and marks itself idle for the next pass.
	    	  if (_consumerContext.isIdle()) {
	    		   timeOut = NIRVANA_POLLING_INTERVAL; 
	    		   //first time waiting at NIRVANA_POLLING_INTERVAL
	    	  } else {    	        //this is for join session, setIdle is the behavior of consumerContext
	    		  timeOut = NIRVANA_JOIN_POLLING_INTERVAL;
	    		  _consumerContext.setIdle(true);
	    	  }
	    	
	    	for (int i = 0; i < _messageConsumers.length; i++){
	    		receiveMessages(i, timeOut);
	    		// Later consumers in the join use the short interval, so one pass costs at most
	    		// one long wait.
	    		timeOut = NIRVANA_JOIN_POLLING_INTERVAL;	
	    		// since we need to iterate through all the message consumers 
	    		// we need to reset the timeout value(after the first msg consumer)
	    		// so that we don't wait for the same amount of time at the last modulus
	    		// iteration
	    		// if _state is changed, immediately return for a graceful shutting down
	    		if (_state != 0 ) return;
	    	}
	    	return;
	     }
			receiveMessages(0, NIRVANA_POLLING_INTERVAL);
		} else {
		    if (_isJoin) {
		    	int timeOut;
		    	if (_consumerContext.isIdle()) {
		    	   timeOut = PRIMARYTHREAD_POLLING_INTERVAL;
		    	   //first time waiting at the primary thread polling interval
		       } else {
			       // -1 is mapped to receive(1), a 1 ms wait, in the per-consumer receive.
			       timeOut = -1;
			       _consumerContext.setIdle(true);
		       }

				for (int i = 0; i < _messageConsumers.length; i++) {
					receiveMessages(i, timeOut);
					//since we need to iterate through all the msg consumers
					//we need to reset the timeout value so that we don't wait
					//for the same amount of time at the last modulus iteration
					timeOut = -1; 
					
					// if _state is changed, immediately return for a graceful shutting down
					if (_state != 0) return;
				}
				
            return;
		    }
			receiveMessages(0, PRIMARYTHREAD_POLLING_INTERVAL);
		}
	}

	private void receiveMessages(int msgConsumerIndex, int timeout) throws Exception {
		try {
			try {
				// Transaction type 2 starts an XA transaction before receiving and ends it after
				// when no message was processed.
				if (_alias.getTransactionType() == 2) {
					startXATransaction((TransactedSession)_consumerContext.getSession());
				}
				
				if (_messagingLogger.isLoggable()) {
					_messagingLogger.logTrace(402, _alias.getName(), 
								_trigger.getName(), new String[] { timeout + ", " + msgConsumerIndex });
				}
				_isWaiting=true;
				InitialContext context = null;
				Message msg = null;
				
				try {
					// initialize the context for WebLogic
					// the credentials are based on the alias
					if (_alias.isWeblogicJNDISecured()) {
						context = ((JNDIConnectionAlias)_alias).initJNDIContext();
					}
					// A timeout of 0 means no wait; -1 means a 1 ms receive; anything else waits
					// that many milliseconds.
					if (timeout == -1) {
						msg = _messageConsumers[msgConsumerIndex].receive(1);
					} else if (timeout == 0) {
						msg = _messageConsumers[msgConsumerIndex].receiveNoWait();
					} else {
						msg = _messageConsumers[msgConsumerIndex].receive(timeout);
					}
				} finally {
					// The waiting flag and JNDI context are reset even if receive throws.
					_isWaiting=false;
					closeJNDIContext(context);
				}
				if (msg != null) {
					_isProcessing = true;
                    _consumerContext.setIdle(false);
                    
					if (_messagingLogger.isLoggable()) {
						if (_batchSize > 1) {
							_messagingLogger.logInfoWithoutUUID(451, 
												_alias.getName(), msg.getJMSDestination().toString(),
												msg.getJMSMessageID(), _trigger.getName(), null);
						} else {
							_messagingLogger.logInfoWithoutUUID(405, 
												_alias.getName(), msg.getJMSDestination().toString(),
												msg.getJMSMessageID(), _trigger.getName(), null);
						}
					}
					
					if (_trigger.getAcknowledgeMode() == 1) {
						JournalLogger.logDebugPlus(5, 95, 134, _trigger.getName());
					}
						
					Message[] messages = null;
					
					// For batches, up to _batchSize - 1 further messages are collected with 1 ms
					// waits, stopping at the first empty receive; a batch of 5 may hold 1 to 5
					// messages.
					if (_batchSize != 1) {
						
						ArrayList<Message> messageList = new ArrayList<Message>();
						messageList.add(msg);
						
						for (int i = 0; i < (_batchSize - 1); i++) {
							
							try {
								if (_alias.isWeblogicJNDISecured()) {
									context = ((JNDIConnectionAlias)_alias).initJNDIContext();
								}
							} catch (Exception e) {
								// not much we can do here
							}
							Message batchmsg = _messageConsumers[msgConsumerIndex].receive(1);
							closeJNDIContext(context);
							if (batchmsg == null) {
								break;
							}
							messageList.add(batchmsg);
							if (_messagingLogger.isLoggable()) {
								_messagingLogger.logInfoWithoutUUID(453, _alias.getName(), batchmsg.getJMSDestination().toString(),
										batchmsg.getJMSMessageID(), _trigger.getName(), null);
							}
						}
						
						messages = new Message[messageList.size()];
						messageList.toArray(messages);
					} else {
						messages = new Message[] { msg };
					}
					
					ExecutionTask task = new ExecutionTask(_alias, 
					        messages, _trigger, msgConsumerIndex, 
                            _consumerContext.getSession(), _messagingLogger);
					task.processMessages(messages);
				} else {
					if (_messagingLogger.isLoggable()) {
						_messagingLogger.logTrace(403, _alias.getName(), 
									_trigger.getName(), new String[] { timeout + "" });
					}
				}
			} catch (Throwable iex) {
				// Errors while _state is nonzero are swallowed, so shutdown does not surface
				// receive failures.
				if (_state == 0) {
					if (iex instanceof javax.jms.IllegalStateException) {
						handleIllegalStateException((javax.jms.IllegalStateException)iex);
					} else if (iex instanceof OutOfMemoryError) {
					    handleOutOfMemoryError((OutOfMemoryError)iex, _consumerContext);
					} else {
						// Other failures are wrapped and rethrown to the outer handler, which
						// cleans up processing state before rethrowing.
						throw new Exception(iex);	
					}
				}
			}
		} catch (Throwable t) {
			// if anything happens, reset the processing state if we were
			// processing a message; otherwise end the XA transaction
			if (_isProcessing) {
				_isProcessing = false;
				
				// With session reuse turned off, a transacted context is replaced after each
				// processed message, whether it succeeded or failed.
				if (_alias.isTransacted() && !REUSE_TX_SESSION) {
					_consumerContext.destroy();
		   			_consumerContext = _contextFactory.createConsumerContext();
					_messageConsumers = _consumerContext.getMessageConsumers();
				} 
							
                // Thread cleanup is skipped once the server is being killed.
                if (!LifecycleManager.getLifecycleHandler().isKilled() && 
                        Thread.currentThread() instanceof ServerThread) {
    				// release resources held by the server thread
    				ServerThread st = (ServerThread)Thread.currentThread();
    				st.cleanup();
                }

				if (idleTime>0L){
					idleTime=0L;
				}		  				
			} else if (_alias.getTransactionType() == 2) {
				endXATransaction();
			}
			throw t;
		}
		
		
		// Same cleanup as the failure path, run after a normal return.
		if (_isProcessing) {
			_isProcessing = false;
			
			if (_alias.isTransacted() && !REUSE_TX_SESSION) {			
				 _consumerContext.destroy();
	   			_consumerContext = _contextFactory.createConsumerContext();
				_messageConsumers = _consumerContext.getMessageConsumers();
			}
            
            if (!LifecycleManager.getLifecycleHandler().isKilled() && 
                    Thread.currentThread() instanceof ServerThread) {
				 // release resources held by the server thread
					ServerThread st = (ServerThread)Thread.currentThread();
					st.cleanup();
            }

			if (idleTime>0L) {
				idleTime=0L;
			}		  				
		} else if (_alias.getTransactionType() == 2) {
			endXATransaction();
		}		
    }

	/**
	 * Returns false.
	 */
	@Override
    protected boolean hasOutstandingTransactions() {
        return false;
    }

	/**
	 * Returns 1 if the SerialConsumer is currently processing a
	 * message. Otherwise, return 0.
	 */
	@Override
    protected int getCurrentThreadCount() {
        return _isProcessing ? 1 : 0;
    }

	/**
	 * Does nothing.
	 */
	@Override
    protected void notifyThrottleChange() {
    }

	/**
	 * Destroy the underlying session and consumer(s).
	 */
	@Override
    protected void destroyIfInactive() {
        destroy();
	}
	
	@Override
    protected synchronized void destroy() {
        _consumerContext.destroy();
	}
	
	private void handleIllegalStateException(javax.jms.IllegalStateException ise) throws Exception {
		JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);
		// The context is rebuilt so the next poll uses a new session and consumers.
		_consumerContext.destroy();
		_consumerContext = _contextFactory.createConsumerContext();
		_messageConsumers = _consumerContext.getMessageConsumers();
	}
}
