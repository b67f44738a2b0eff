/*
 * Drains a persistent simple queue of outbound dispatcher messages and publishes them to the
 * broker on a daemon Reader thread, while persist() adds messages to the same queue and posts the
 * not-empty latch that wakes the reader. The reader fetches up to _max messages and publishes them
 * as one batch when the transport reports a usable command for them. It acks the queue on success;
 * on failure it nacks to roll the messages back and then retries them one at a time. In mixed
 * batches, failed messages go to a separate retry queue, and a second daemon thread, RetryReader,
 * moves them back to the main queue under _retryLock. init() must run before start(), and the
 * IControlObject methods let a controller resize the batch and suspend, resume or reset the
 * reader.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Arrays;
import java.util.Hashtable;

public class OutboundSimpleQueueDocReader extends OutboundBrokerDocHandler implements IControlObject {

    private final boolean _debug = false;
    
    protected IDispatcherManager _dm;
    /**
     * When false, init() fixes _max at 1, so each read takes a single message.
     */
    private boolean _multiread = true;
    private String _name;
    
    protected ISimpleQueueConsumer _consumer;
    protected ISimpleQueueProducer _producer;
    
    protected ISimpleQueueConsumer _retryConsumer;
    protected ISimpleQueueProducer _retryProducer;
    
    protected IMessageStore _migrateStore;
    /**
     * Guards the handoff to the retry queue: RetryReader waits on it while the retry queue is
     * empty, and resubmits, mixed-batch requeues and stop() notify it.
     */
    protected Object _retryLock = new Object();

    public static final long POLL_INTERVAL = 5000;
    
    /**
     * Size of the batch being handled, or zero once the queue is drained; reported by isActive()
     * and getActive().
     */
    private int _active;
    private int _stepSize;
    private int _priority;  
    /**
     * Batch size read by getBatchCount() on every loop pass; changed by setMax, the step methods
     * and out-of-memory handling.
     */
    protected int _max;  
    /**
     * Loop condition for both the Reader and the RetryReader; shutdown() and stopRunning() set it,
     * and Reader.start() clears it.
     */
    private boolean _suspended;
    private Reader _reader;
    private Thread _retryReader;
    
    /**
     * Messages of the current mixed batch not yet published or requeued; the consumer ack is
     * issued only when it reaches zero, and every nack resets it.
     */
    private int _numMessagesInMemory = 0;
    private boolean _outOfMemory = false;
    
    /**
     * Reads counted since an out-of-memory error, and the batch size to restore afterwards.
     */
    private int _oomMsgCount = 0;
    private int _savedMax = 1;
    /**
     * Read from the watt.server.publish.maxCSQRedeliveryCount property with a default of 5; limits
     * failed single sends and resubmits before a message is audit logged and removed.
     */
    private static final int CSQ_RETRY_COUNT = Config.getIntProperty(5, "watt.server.publish.maxCSQRedeliveryCount");

    /**
     * A null retryStore leaves both retry fields null, and RetryReader then returns as soon as it
     * starts.
     */
    public OutboundSimpleQueueDocReader(BrokerSensor brokerSensor, ISimpleQueue msgStore, ISimpleQueue retryStore, IMessageStore migrateStore,
            boolean multiread, String name) throws TSException {
        super(brokerSensor, msgStore);
        _multiread = multiread;
        _name = name;
        _consumer = msgStore.createSimpleQueueConsumer();
        _producer = msgStore.createSimpleQueueProducer();
        _migrateStore = migrateStore;
        if(retryStore != null) {
	        _retryConsumer = retryStore.createSimpleQueueConsumer();
	        _retryProducer = retryStore.createSimpleQueueProducer();
        }
    }

    /**
     * Posting the latch wakes a reader that is blocked after draining the queue.
     */
    @Override
	protected void persist(String msgId, long seqId, Object msg) throws TSException {
    	// msgId and seqId are not used here
		_producer.put(msg);
		_tsNotEmptyLatch.semPost();
	}

    @Override
    public boolean storeIsEmpty() throws TSException {
        // The cast holds because the constructor passes an ISimpleQueue to the superclass.
        return ((ISimpleQueue)_msgStore).isEmpty();
    }
    
    @Override
    public int getMessageCount() { 
    	try {
    		if(_msgStore == null || ((ISimpleQueue)_msgStore).isClosed()) {
    			return 0;
    		} else {
    			return ((ISimpleQueue)_msgStore).size();
    		}
    	} catch (Exception e) {
    		return 0;
    	}
    }

    @Override
	protected Object[] getMessages(int num) throws TSException {
		// a single message is read with a 1 second wait, several without waiting
		if (num == 1) {
			Object o = _consumer.getWait(1000);
			if (o != null) {
				return new Object[] { o };
			}
			return null;
		} else {
			return _consumer.get(num);
		}
	}
    
    /**
     * Used by the reader in single-retry mode to wait up to waitTime milliseconds for one message.
     */
    protected Object[] getMessageWait(int waitTime) throws TSException {
		Object o = _consumer.getWait(waitTime);
		if (o != null) {
			return new Object[] { o };
		}
		return null;
	}
    
    @Override
	protected void nackMessage(String[] msgIds) throws TSException {
		_consumer.nack();
		_numMessagesInMemory = 0;
		_tsNotEmptyLatch.semPost();
	}
    
    @Override
	protected void ackMessage(String[] msgIds) throws TSException {
    	// Handle out of memory problem
    	try {
    		_consumer.ack();
    	} catch (OutOfMemoryError oom) {
    		JournalLogger.logError(77, 98);
    		
    		// try to recover a few times before throwing OutOfMemoryError.  
    		int maxtries = 3; 
    		int tries = 0;
    		do {
    			tries++;
    			
    			try {
    				Thread.sleep(3000);
    			} catch (InterruptedException ex) {
    			}

    			// retry the ack 
    			try {
    				_consumer.ack();
    				
    				JournalLogger.logError(79, 98);
    				
    				// if we make it past the ack method, we recovered the throw of
    				// OutOfMemoryError. 
    				return;
    			} catch (OutOfMemoryError oome) {
    				
    				// if we have already retried the max times, throw the
    				// OutOfMemory exception to trigger it to be handled as an
    				// out of memory error
    				if (tries >= maxtries) {
    					JournalLogger.logError(78, 98);
    		   
    					// throw the OutOfMemoryError to trigger it be handled
    					// as an out of memory error. 
    					throw oome;
    				}
    			}
    			
    		} while (tries < maxtries);
    	}
	}
       
    @Override
    public synchronized void init() throws CommException {
        super.init();
        _dm = DispatcherManager.getDispatcherManager(this);
        _stepSize = Configurator.getOutboundBrokerDocReaderStepsize();
        _priority = 0;
        _active = 0;
        if (!_multiread)
        	_max = 1;
        else
        	_max = Configurator.getOutboundBrokerDocReaderMax();   
        
        migrateOutboundStores();
    }

    @Override
    public synchronized void start() {
        if (_reader != null)
            throw new IllegalStateException();
        
        _reader = new Reader();
        _reader.setDaemon(true);
        _reader.setName(_name);
        _reader.start();
        // Pre-posts the not-empty latch so the reader makes at least one more read pass before it
        // blocks.
        _tsNotEmptyLatch.semPost();
        _retryReader = new Thread(new RetryReader());
        _retryReader.setDaemon(true);
        _retryReader.setName("webM IS Outbound Retry Doc Reader");
        _retryReader.start();
    }

    @Override
    public synchronized void stop() throws CommException{
        if (_reader != null)
            _reader.stopRunning();
        
        _reader = null;
        synchronized (_retryLock) {
            _retryReader = null;
            _retryLock.notifyAll();
        }
    }

    @Override
    public synchronized void shutdown() {
    	 _suspended = true;
    }

    private class Reader extends Thread {

    	@Override
    	public synchronized void start() {
    		_suspended = false;
    		super.start();
    	}

        public synchronized void stopRunning() {
            _suspended = true;
        }

        @Override
        public void run() {
        	// After a failed batch the reader reads one message at a time, decrementing
        	// performSingleRetryCount on each read. The count may go negative on empty reads, and
        	// the queue counts as drained only at -2 or below. Example: a failed batch of 3 sets
        	// the count to 3; three single reads bring it to 0, and two further empty reads reach
        	// -2. retryCount counts consecutive failed single sends.
        	boolean performSingleRetry = false;
        	int performSingleRetryCount = 1;
        	int retryCount = 0;
        	while (!_suspended) {
        		Object[] msgs = null;
				// Read on every pass so a new _max applies to the next fetch.
				int numMsgsToBeFetched = getBatchCount();
				try {
					try {
						// Blocks until the broker is connected; _suspended is checked again
						// because stop() may have been called during that wait.
						_brokerSensor.waitIfNotConnected();
	    				if (_suspended)
							return;
						
						if(performSingleRetry) {
							performSingleRetryCount--;
							msgs = getMessageWait(1000);
							JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker thread:" + Thread.currentThread().getName() + "] requested 1 message from CSQ. Received " + (msgs == null ? "null" : msgs.length + ", performSingleRetryCount: " + performSingleRetryCount));
						} else {
							msgs = getMessages(numMsgsToBeFetched);
							JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker thread:" + Thread.currentThread().getName() + "] requested " + (performSingleRetry  ? "1" :  numMsgsToBeFetched) + " messages from CSQ. Received " + (msgs == null ? "null" : msgs.length) + ". CSQ Count = " + getMessageCount());
						}
					} catch (OutOfMemoryError oom) {
						JournalLogger.logError(77, 98);

						handleOutOfMemory();
						nackMessage(null);
						continue;
					} catch (TSException tse) {
						Server.logError(tse);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ie) {
						}
					} catch (Exception ex) {
						Server.logError(ex);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ie) {
						}
					}

					// The queue counts as empty only when the store reports no messages and this
					// read returned none.
					if (getMessageCount() == 0 && (msgs == null || msgs.length == 0)) {
						JournalLogger.logDebugPlus(4, 9999, 98, "[CSQ-Broker] no messages found. performSingleRetryCount: " + performSingleRetryCount);
						if(!performSingleRetry || performSingleRetryCount <= -2) {
							JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] The CSQ is drained.");
							_tsEmptyLatch.semPost();
							// If store is empty and we have nothing to publish
							_active = 0;
							try {
								// Blocks until persist(), nackMessage() or start() posts the
								// latch; an interruption just leads to another read.
								_tsNotEmptyLatch.semWaitReset();
							} catch (Exception ie) {
								// Ok if we are interrupted. Loop around and get messages again.
							}
							continue;
						} else {
							//There's still a chance we could get something on a retry, so we need a short wait before going to the next iteration
							Thread.sleep(100);
						}
					}

					// Messages were read or the store is not empty, so the empty latch is reset.
					_tsEmptyLatch.semReset();
					if (msgs!=null) {
						_numMessagesInMemory = msgs.length;
						_active = msgs.length;
					} else {
						_numMessagesInMemory = 0;
						_active=0;
					}
					// Batch publishing needs more than one message and a command from the
					// transport; for del, dew and rep a destination id is also required, while
					// other commands need only the command.
					if (msgs != null && msgs.length > 0) {
						// batch publish if msgs.length>1 and the command (and destId where needed) is available
						boolean multi = true;
						if (msgs.length > 1) {
							String cmd = BrokerTransport.getMessageCommand(msgs);
							String destId = BrokerTransport.getDestId(msgs);
							if (cmd == null) {
								multi = false;
							} else if ("del".equals(cmd)) {
								multi = destId != null;
							} else if ("dew".equals(cmd)) {
								multi = destId != null;
							} else if ("rep".equals(cmd)) {
								multi = destId != null;
							}
						} else {
							multi = false;
						}
						if (multi) {
							try {
								boolean publishResult;
								
								JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ sending batch of messages to Broker. Batch count = " + msgs.length);
								publishResult = handleMessagesFromISimpleQueue(msgs, false);

								// The ack commits the whole batch; on failure the nack returns all
								// of them, and the single-retry count is set to the batch size so
								// each is retried on its own.
								if (publishResult == true) {
									// Remove message after processing (or logging unprocessed)
									ackMessage(null);
									JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ batch send was successful. " + msgs.length + " messages are being removed from the CSQ.");
								} else {
									// Add the messages to the CSQ again and run a retry
									performSingleRetry = true;
									performSingleRetryCount = msgs.length;
									nackMessage(null);
									JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ batch send was unsuccessful. " + msgs.length + " messages are being rolled back to the CSQ. These messages will now be processed individually.");
								}
								// Runs after either outcome so a reduced batch size can be
								// restored over time.
								resetOutOfMemoryState();
								continue;

							} catch (OutOfMemoryError oom) {
								JournalLogger.logError(77, 98);

								handleOutOfMemory();
								nackMessage(null);
								continue;
							}
						} else {
							// A single message is acked on success, clearing retryCount, and
							// single-retry mode continues while the count is above zero. On
							// failure it is rolled back for another attempt. Example with the
							// default of 5: failures one to five nack, and the sixth consecutive
							// failure audit logs the message with code 512 and acks it so it
							// leaves the queue.
							if (msgs.length == 1) {
								String msgType = "unknown";
								String msgId = "unknown";
								if (msgs[0] != null) {
									msgType = ((DispatcherMessage)msgs[0]).getType();
									msgId = ((DispatcherMessage)msgs[0]).getMsgID();
								}
								JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ sending single messages to Broker [msgType = " + msgType + ", msgId = " + msgId + "]");
								boolean publishResult = handleMessagesFromISimpleQueue(msgs, true);
								if (publishResult == true) {
									ackMessage(null);
									retryCount = 0;
									if(performSingleRetryCount > 0) {
										performSingleRetry = true;
									} else {
										performSingleRetry = false;
									}
								} else {
									retryCount++;
									if (retryCount > CSQ_RETRY_COUNT) {
										auditLogDocument((DispatcherMessage)msgs[0], 512);
										ackMessage(null);
										retryCount = 0;
										if(performSingleRetryCount > 0) {
											performSingleRetry = true;
										} else {
											performSingleRetry = false;
										}
										JournalLogger.logError(9999, 98, "[CSQ-Broker] Unable to send message to the Broker after " + CSQ_RETRY_COUNT + " attempts [msgType = " + msgType + ", msgId = " + msgId + "]. The message is being audit logged and removed from the CSQ.");
									} else {
										nackMessage(null);
										JournalLogger.logWarning(9999, 98, "[CSQ-Broker] Unable to send message to the Broker. The message will be rolled back to the CSQ, and a retry attempt will be made [msgType = " + msgType + ", msgId = " + msgId + ", attempt = " + retryCount + "]");
									}
								}
							} else {
								// Mixed batch: messages are published one at a time while the
								// consumer holds them all unacked. After the first failure the
								// rest are put on the retry queue without trying. Each published
								// or requeued message decrements _numMessagesInMemory, and the
								// consumer ack is issued when the last one is settled, so it
								// covers both kinds. If a retry-queue put fails, the whole batch
								// is rolled back with a nack and the loop ends.
								Object[] m = new Object[1];
								boolean publishResult = true;
								int messagesAddedBackToCSQ = 0;
								
								JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ sending batch of mixed messages to Broker: batch count = " + msgs.length + ", processing count = 1");
								for(int i = 0; i < msgs.length; i++) {
									m[0] = msgs[i];
									try {
										String msgType = "unknown";
										String msgId = "unknown";
										if (msgs[i] != null) {
											msgType = ((DispatcherMessage)msgs[i]).getType();
											msgId = ((DispatcherMessage)msgs[i]).getMsgID();
										}
										JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ sending single mixed batch message to Broker: batch count = " + msgs.length + ", index = " + i  + ", msgType = " + msgType + ", msgId = " + msgId);
										if(publishResult) {
											publishResult = handleMessagesFromISimpleQueue(m, false);
											if (publishResult == true) {
												_numMessagesInMemory--;
												if (_numMessagesInMemory == 0) {
													// The ack is taken under the retry lock, and the
													// notify wakes RetryReader to check the retry queue.
													synchronized (_retryLock) {
														ackMessage(null);
														_retryLock.notifyAll();
													}
												}
												JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ mixed batch send was successful.");
											} else {			
												synchronized (_retryLock) {
													// move to the retry consumer 
													try {
														_retryProducer.put(m[0]);
														JournalLogger.logDebugPlus(4, 9999, 98, "[CSQ-Broker] RETRY-PRODUCER.PUT001");
													} catch (Exception ex) {
														nackMessage(null);
														break;
													}

													_numMessagesInMemory--;
													if (_numMessagesInMemory == 0) {
														JournalLogger.logDebugPlus(4, 9999, 98, "[CSQ-Broker] RETRY-PRODUCER.ACK001");
														ackMessage(null);
														_retryLock.notifyAll();
														break;
													}
												}
												JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ mixed batch send was unsuccessful.  The message will be added back to the CSQ.");
											}	
										} else {
											synchronized (_retryLock) {
												// move to the retry consumer 
												try {
													_retryProducer.put(m[0]);
													messagesAddedBackToCSQ++;
													JournalLogger.logDebugPlus(4, 9999, 98, "[CSQ-Broker] RETRY-PRODUCER.PUT002");
												} catch (Exception ex) {
													nackMessage(null);
													break;
												}

												_numMessagesInMemory--;
												if (_numMessagesInMemory == 0) {
													JournalLogger.logDebugPlus(4, 9999, 98, "[CSQ-Broker] RETRY-PRODUCER.ACK002");
													ackMessage(null);
													_retryLock.notifyAll();
													break;
												}
											}
											JournalLogger.logDebugPlus(4, 9999, 98, "[CSQ-Broker] CSQ mixed batch send was previously unsuccessful, so this message must also get added back to the CSQ.");
										}
									} catch (OutOfMemoryError oom) {
										JournalLogger.logError(77, 98);

										// retry the publish a limited number of times,
										// waiting 3 seconds before each attempt.
										int maxtries = 2; 
										int tries = 0;
										do {
											tries++;
											try {
												Thread.sleep(3000);
											} catch (InterruptedException ex) {
											}

											try {
												publishResult = handleMessagesFromISimpleQueue(m, false);
												JournalLogger.logError(79, 98);
												
												// if we make it past the handle method, we recovered from 
												// the out of memory error, break out of the do while loop
												// and continue.
												//
												// publishResult will be checked later.
												break;
											} catch (OutOfMemoryError oome) {
										
												// if we have already retried the max times, do a nack 
												// and break out of this loop.
												if (tries >= maxtries) {
													nackMessage(null);
													
													JournalLogger.logError(78, 98);
													
													// break out of the do while loop.
													break;
												}
											}
												
										} while (tries < maxtries);
										 
									}
								}
								// messagesAddedBackToCSQ counts only the messages requeued after
								// the first failure, not the one that failed; that count becomes
								// the single-retry count.
								if (!publishResult) {
									// The batch send was unsuccessful
									// We messed with the order of CSQ message processing, so run the
									// retry list again until the 'perform single retry' count reaches 0
									performSingleRetry = true;
									performSingleRetryCount = messagesAddedBackToCSQ;
								}
							}
						}			
					}
				} catch (Throwable thr) {
					// Unexpected errors roll back any messages read and pause 30 seconds; if the
					// nack itself fails with TSException, each read message is audit logged with
					// code 4.
					Server.logError(thr);

					try {
						if (msgs != null && msgs.length > 0) {
							nackMessage(null);
						}
						Thread.sleep(30000);
					} catch (TSException tse) {
						for (int i = 0; i < msgs.length; i++) {
							auditLogDocument((DispatcherMessage) msgs[i], 4);
						}
					} catch (Exception ex) {
					}

				}
			}			
        }
    }

	/**
	 * Falls back to 25 if getMax() throws.
	 */
	private int getBatchCount() {
		try {
			return getMax();
		} catch (Exception e) {
			return 25;
		}
	}    
	
    public int getStepSize() throws ControlException {
    	return _stepSize;
    }
    
    public int getMax() throws ControlException {
    	return _max;
    }
    
    public int getMin() throws ControlException {
        return 0;
    }
    
    /**
     * True while a batch of one or more messages is being handled.
     */
    public boolean isActive() throws ControlException {
	    return _active > 0;
	}
    
	public int getActive() throws ControlException {
		return _active;
	}
	
	/**
	 * The minimum is fixed at zero, as getMin() returns.
	 */
	public void setMin(int min) throws ControlException {
	    // we aren't min managable because we have no min thread count
	    // don't do anything
	}
	
    public boolean isSuspended() throws ControlException {
        return _suspended;
    }

    public void setPriority(int p) throws ControlException {
    	_priority = p;
    }

    @Override
    public void setMax(int max) {
        int newmax = 1;
        if ( max < 1 )
        	newmax = 1;
        else
        	newmax = max;
        
        Object[] o = new Object[2];
        o[0] = String.valueOf(_max);
        o[1] = String.valueOf(newmax);
        JournalLogger.logInfo(67, 98, o);
        
        _max = newmax;
    }
    
    public void setStepSize(int size) throws ControlException {
    	_stepSize = size;
    }
    
	public void stepUp(int units){
        setMax(_max + units);        
    }
	
	public void stepDown(int units) {
        setMax(_max - units);
    }
	
	/**
	 * Does nothing; only the step and setMax paths change the batch size.
	 */
	public void stepTo(int value) {
		// not supported
  }
	
    /**
     * Wraps any failure from start(), including IllegalStateException when a reader already
     * exists, in a ControlException.
     */
    public void resume()  throws ControlException {
        try {
            start();
            JournalLogger.logInfo(66, 98, _name);
        } catch (Exception ex) {
            throw new ControlException(ex);
        }        
    }
    
	public void stepUp() {
	    setMax(_max + _stepSize);
	}
	
    public String getIdentity() {
        return _name;
    }
    
	public void stepDown() {
	    setMax(_max - _stepSize);
	}
	
	/**
	 * Stops both threads through stop() and logs the suspension.
	 */
	public void suspend()  throws ControlException {
	    try {
	        stop();
	        JournalLogger.logInfo(65, 98, _name);
	    } catch (Exception ex) {
	        throw new ControlException(ex);
	    }
	}
	
	public int getPriority() {
		return _priority; 
	}
	
	/**
	 * Re-runs init() and restarts the threads only if they were suspended, then logs the reset.
	 */
	public void reset() throws ControlException {
	    try {
	        init();
	    } catch (CommException ce) {
	        throw new ControlException(ce);
	    }
	    if(_suspended) {
	       resume();
	    }
	    JournalLogger.logInfo(68, 98, _name);
	}

	@Override
	void handleOutOfMemory() {
		try {
			Thread.sleep(1000);
		} catch(InterruptedException ie) {
			
		}
		_outOfMemory = true;

		if (_max > 1) {
			_savedMax = _max;
		}
		_max = 1;

		_oomMsgCount = 0;
	}

	@Override
	void resetOutOfMemoryState() {
		try {
			if (_outOfMemory == true) {
				// keep reading single messages until _savedMax reads have passed
				// or the store is empty
				if (_oomMsgCount < _savedMax && !storeIsEmpty()) {
					_oomMsgCount++;
				} else {
					// Time to see if we can handle a few messages at a time already
					if ( _max <= 1) {
						_max = _savedMax;
					}
					_oomMsgCount = 0;
					_outOfMemory = false;
				}
			}

		} catch (Exception ex) {
			Server.logError(ex);
		}
	}
	
	/**
	 * Resubmission count per message id; the Hashtable synchronizes each call but not the
	 * check-then-update sequences below.
	 */
	private Hashtable resubCnt = new Hashtable();
	private static final long RETRY_READER_SLEEP_DURATION = 15000;

	//reset the retry count for the messages
	void resetRetryCnt(DispatcherMessage []dmsgs) {
		if (dmsgs == null) {
			return;
		}

		for (int i = 0; i < dmsgs.length; i++) {
			String id = dmsgs[i].getMsgID();
			if (resubCnt.containsKey(id)) {
				resubCnt.remove(id);
			}
		}
	}
	
	//increment retry count for the messages and put it on the retry list
	void resubmit(DispatcherMessage []dmsgs) throws TSException {
		if (dmsgs == null) {
			return;
		}

		for (int i = 0; i < dmsgs.length; i++) {
			String id = dmsgs[i].getMsgID();
			if (resubCnt.containsKey(id)) {
				Integer cnt = (Integer) resubCnt.get(id); // replace cnt with new cnt
				resubCnt.remove(id);
				resubCnt.put(id, new Integer(cnt.intValue() + 1));
			} else {
				resubCnt.put( id, new Integer( 1 ) );
			}
		}

		synchronized (_retryLock) {
			_retryProducer.put(dmsgs);
			_retryLock.notifyAll();
		}
	}
	
	/**
	 * Rejects a message once its resubmission count reaches CSQ_RETRY_COUNT; it is then audit
	 * logged with code 512 and its count forgotten. With the default of 5, the check after the
	 * fifth resubmit returns true.
	 */
	protected boolean rejectIfRetryExceeded(DispatcherMessage msg) throws TSException {
		String id = msg.getMsgID();
		if(resubCnt.containsKey(id)) {
			Integer cnt = (Integer) resubCnt.get(id);
			if(cnt.intValue() >= CSQ_RETRY_COUNT) {
				resubCnt.remove(id);
				auditLogDocument(msg, 512);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Moves entries from the retry queue back to the main queue, one at a time.
	 */
	private class RetryReader implements Runnable
	{
		@Override
		public void run() {
			// Without a retry queue there is nothing to move.
			if (_producer == null || _retryConsumer == null) {
				return;
			}
			
			Object msg = null;

			try {
				while (_suspended == false) {
					synchronized (_retryLock) {	
						// stop() clears _retryReader and start() replaces it, so a thread that is
						// no longer the current one returns.
						if (_retryReader != Thread.currentThread()) {
							return;
						}
						// get() does not block; while the retry queue is empty the thread waits on
						// the lock until a resubmit, a mixed-batch requeue or stop() notifies it,
						// and interruptions are ignored.
						while ((msg = _retryConsumer.get()) == null) {
							try {
								_retryLock.wait();
							} catch (InterruptedException e) {
							}
							if (_retryReader != Thread.currentThread()) {
								return;
							}
						}
					}

					if (msg != null) {
						try {
							// The retry entry is acked only after the main-queue put succeeds; a
							// TSException nacks it so it stays on the retry queue.
							_producer.put(msg);
							_retryConsumer.ack();
						} catch (TSException tse) {
							_retryConsumer.nack();
						}
					}
				}
			} catch (Throwable tse) {
				AuditLogManager.errorLog(tse);
			}
		}
	}
	
    /**
     * Moves messages one at a time from the migrate store into the main queue, acking each in the
     * old store only after the put succeeds. The first exception stops the loop and leaves the
     * rest behind; the moved count is logged when above zero.
     */
    private void migrateOutboundStores() throws PersistenceException {
    	if( _migrateStore == null) {
    		return;
    	}
    	boolean done = false;
    	int cnt = 0;
    	while( !done ) {
    		try {
    			Object[] msgs = _migrateStore.getMessages(1);
    			if( msgs == null || msgs.length == 0 ) {
    				done = true;
    				if( cnt > 0 ) {
    					JournalLogger.logInfo(91, 98, new Integer(cnt));
    				}
    			} else {
    				String msgId = ((DispatcherMessage)msgs[0]).getMsgID();
    				_producer.put(msgs);
    				_migrateStore.ackMessage(msgId);
    				cnt++;
    			}
    		} catch( Exception e ) {
    			Server.logError(e);
    			done = true;
    		}
    	}    	
    }
    
    /**
     * Returns true when the messages were published or audit logged, and false when the caller
     * should retry or roll them back. The array is copied as DispatcherMessage[] for publish(),
     * and an empty array counts as success.
     */
    protected boolean handleMessagesFromISimpleQueue(Object[] msgs, boolean singleSendRetry) {
        if (msgs == null) {
            throw new IllegalArgumentException("OutboundSimpleQueueDocReader.handleMessagesFromISimpleQueue missing msgs.");
        }
        if (_btf == null) {
            throw new IllegalStateException();
        }
        _brokerSensor.waitIfNotConnected();

        DispatcherMessage[] dmsgs = Arrays.copyOf(msgs, msgs.length, DispatcherMessage[].class);
        boolean isSuccess = true;
        try {

            if (dmsgs.length > 0) {
                try {
                    isSuccess = publish(dmsgs);
    	            if(singleSendRetry) {
    	            	String msgType = ((DispatcherMessage)msgs[0]).getType();
    	            	String msgId = ((DispatcherMessage)msgs[0]).getMsgID();
    	            	JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ single send was successful. The message is being removed from the CSQ [msgType = " + msgType + ", msgId = " + msgId + "]");
    	            }
                } catch( Throwable t ) {
                	isSuccess = false;
                	if(singleSendRetry && dmsgs[0] != null) {
                		String msgId = dmsgs[0].getMsgID();
            			String msgType = dmsgs[0].getType();
		            	JournalLogger.logError(9999, 98, "[CSQ-Broker] CSQ single send failed [msgType = " + msgType + ", msgId = " + msgId + "]: " + t);
                	}
                    // When the broker endpoint is unavailable it sleeps one polling interval plus
                    // 30 ms and returns false.
                    if (t instanceof EndpointUnavailableException) {
                        JournalLogger.logDebugPlus(1, 35, 98, Thread.currentThread().getName(), t);
                        try {
                            Thread.sleep(_brokerSensor.getBrokerPollingInterval() + 30);
                        } catch (InterruptedException ex) {
                        }
                    } else if (t instanceof TransportException || t instanceof InvalidDocumentException) {    
                        Server.logError(t);
                        JournalLogger.logError(36, 98, Thread.currentThread().getName(), t);
        	            if(singleSendRetry) {
        	            	JournalLogger.logDebugPlus(2, 9999, 98, "[CSQ-Broker] CSQ single send was unsuccessful. The message is being audit logged and removed from the CSQ.");
        	            	try {
        	            		auditLogDocument(dmsgs[0], 4);
        	            		isSuccess = true;
        	            	} catch(Exception ex) {
            	            	Server.logError(ex);
        	            	}
        	            }
                        // Add a short sleep to avoid CPU spin
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {}
                    } 
                }
            }
		} catch (Throwable e) {
			// Any error outside the inner handling audit logs every message, reports success and
			// pauses 60 seconds.
			Server.logError(e);
			auditLogDocument(dmsgs);
			isSuccess = true;
	        try {
	            Thread.sleep(60000);
	        } catch (Exception ex) {
	        }
		}

        return isSuccess;
    }
    
}
