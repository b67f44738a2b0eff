/*
 * Manages the consumers of one streaming trigger. It creates consumers from the alias's connection
 * group, wraps each in a ConsumerTask stored under String.valueOf of the consumer identifier, and
 * hands the tasks to the shared thread pool. startConsumers brings the set up to the minimum,
 * addConsumers grows it toward the maximum, and removeExtraConsumers, prepareToStop and
 * stopConsumers shrink or end it. As partition assignment handler, the class forwards assigned,
 * revoked and lost partitions to the task that owns that consumer. Tasks still processing after a
 * forced close are kept in a second map, so a restart under the same key logs a warning.
 */
package com.wm.app.b2b.server.streaming.consumer;

import com.zallador.eventstreaming.api.ConnectionGroup;
import com.zallador.eventstreaming.api.Consumer;
import com.zallador.eventstreaming.api.PartitionAssignmentHandler;
import com.zallador.eventstreaming.api.TopicPartition;
import com.zallador.eventstreaming.api.exceptions.TooManyConsumersException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConsumerTaskDispatcher implements PartitionAssignmentHandler {
	
	private static final int SUBSYSTEM_ID = 179;
	
	/**
	 * Lifecycle states of the dispatcher; toString returns the display label, so log lines and
	 * reports show the label rather than the constant name.
	 */
	public static enum Status
	{
		INIT("Initializing"),
		STARTING("Starting"),
		RUNNING("Running"),
		REBALANCING("Rebalancing)"),
		PREPARING_TO_STOP("Preparing to Stop"),
		SUSPENDED("Suspended"),
		STOPPING("Stopping"),
		STOPPED("Not Running");
		
		
		private final String displayName;
		Status(String display) {
			displayName = display;
		}

		@Override
		public String toString() {
		    return displayName;
		}		
		
	};
	/**
	 * Written only through setStatus, which also stamps _lastStatusChangeTime.
	 */
	private Status _status;
	private Instant _lastStatusChangeTime;
	
	private final ConnectionAlias _alias;
	private final Trigger _trigger;
	
	
	private final ConsumerThreadPool _threadPool;
	/**
	 * Wrapped by Collections.synchronizedMap, so single get, put and remove calls are atomic and
	 * forEach holds the map's lock for the whole walk; partition callbacks and status queries read
	 * it without _startStopLock.
	 */
	private final Map<String,ConsumerTask> _activeTaskMap;
	// Tasks that were still processing when forced closed; tracked to warn when their consumer restarts
	private final Map<String,ConsumerTask> _deadTaskMap;
	
	
	/**
	 * Taken by startConsumers, addConsumers, stopConsumers and removeExtraConsumers, so only one
	 * of them changes the consumer set at a time.
	 */
	private final Object _startStopLock = new Object();
	
	
	/**
	 * setStatus runs first, so a new dispatcher is in INIT with its change time stamped at
	 * construction.
	 */
	public ConsumerTaskDispatcher(ConnectionAlias alias, Trigger trigger, ConsumerThreadPool threadPool) {
		setStatus(Status.INIT);
		_alias = alias;
		_trigger = trigger;
		_threadPool = threadPool;
		_activeTaskMap = Collections.synchronizedMap(new HashMap<String,ConsumerTask>());
		_deadTaskMap = Collections.synchronizedMap(new HashMap<String,ConsumerTask>());		
	}

	/**
	 * Creates up to getMinConsumers consumers, starts a task for each on the thread pool, then
	 * moves to RUNNING. It returns at once if already RUNNING, and throws when no consumer could
	 * be created, leaving the status at STARTING.
	 */
	public void startConsumers() throws StreamingSubsystemException {
		JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " will start " + _trigger.getMinConsumers() + " consumer(s) [status: " + this.getStatus() + "]");
		synchronized(_startStopLock) {
			if (_status.equals(Status.RUNNING)) return;
			
			setStatus(Status.STARTING);	

			Consumer<String,Object>[] consumers = null;
			List<Consumer<String,Object>> consumerList = new ArrayList<Consumer<String,Object>>();
			
			for ( int i = 0; i < _trigger.getMinConsumers(); i++ ) {
				try {
					ConnectionGroup connection = _alias.getConnectionGroup();
					if (connection == null) {
						throw new StreamingSubsystemException("ConnectionGroup is null - TODO");
					} 
					
					Consumer<String,Object> consumer = connection.createConsumer(_trigger.getConsumerConfig());
					consumerList.add(consumer);
				} catch (TooManyConsumersException tml) {
					if (i == 0) {
						ConnectionGroup connection = _alias.getConnectionGroup();
						if (connection == null) {
								throw new StreamingSubsystemException("ConnectionGroup is null - TODO");
						} 
						
						Consumer<String,Object> consumer = connection.createConsumer(_trigger.getConsumerConfig());
						consumerList.add(consumer);						
					} else {
						JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " is configured to use more consumers than there are partitions [maxConsumers: " + _trigger.getMinConsumers() + ", partitions: " + consumerList.size() + "]");
					}
					break;
				} catch ( Throwable e ) {
					setStatus(Status.STOPPED);					
					_trigger.setLastError(e, Trigger.FailureType.RUNTIME_ERROR);
					JournalLogger.logError(209, SUBSYSTEM_ID, new String[] { this._trigger.getName(), e.toString() });
					Server.logError(e);
					throw new StreamingSubsystemException(e);
				}				
			}
			// A raw Consumer array is built because a generic array cannot be created directly.
			consumers = new Consumer[consumerList.size()];
			consumerList.toArray(consumers);
			
			if (consumers.length > 0) {
				JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " was assigned " + consumers.length + " consumer(s)");
				try {
					int index = 0;
					for (Consumer consumer : consumers) {
						// Indexes count from 0 in creation order; addConsumers continues from the
						// current count.
						ConsumerTask consumerTask = new ConsumerTask(this, consumer, getThreadPool(), index++);
						// A put under an existing key replaces the old task; an old task still
						// PROCESSING is only logged, not stopped.
						ConsumerTask oldTask = _activeTaskMap.put(String.valueOf(consumer.getIdentifier()), consumerTask);
						if (oldTask != null) {
							ConsumerTask.Status oldStatus = oldTask.getStatus();
							if (oldStatus.equals(ConsumerTask.Status.PROCESSING)) {
								JournalLogger.logInfo(998, SUBSYSTEM_ID, "Warning: Streaming trigger " + this._trigger.getName() + " is still processing old events with consumer-" + consumer.getIdentifier());
							}
						}
					}
				
					// Walks every task in the map, not only the ones just created. A dead task
					// under the same key is dropped once it is STOPPED; otherwise a warning is
					// logged before the new task is started.
					_activeTaskMap.forEach((k, v) -> {
						if (_deadTaskMap.containsKey(k)) {
							ConsumerTask deadTask = _deadTaskMap.get(k);
							if (deadTask.getStatus().equals(ConsumerTask.Status.STOPPED)) 
								_deadTaskMap.remove(k);
							else
								JournalLogger.logInfo(998, SUBSYSTEM_ID, "Warning: Streaming trigger " + this._trigger.getName() + " consumer-"+ v.getConsumerId() + " is restarting with some old threads still active.");
						}
						JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " is preparing to start consumer-"+ v.getConsumerId());
						getThreadPool().runTarget(v);
					});
				} catch ( Throwable e ) {
					setStatus(Status.STOPPED);
					endAllTasks(0);	
					_trigger.setLastError(e, Trigger.FailureType.RUNTIME_ERROR);
					JournalLogger.logError(209, SUBSYSTEM_ID, new String[] { this._trigger.getName(), e.toString() });
					Server.logError(e);
					throw new StreamingSubsystemException(e);
				}
				
				setStatus(Status.RUNNING);
				return;
			}

			// Reached only when getMinConsumers is zero or less, because every other path either
			// adds a consumer on the first pass or throws.
			JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " was not assigned any consumers");
			throw new StreamingSubsystemException(StreamingBundle.UNEXPECTED_ERROR, "Streaming trigger " + this._trigger.getName() + " was not assigned any consumers");	        
		}
	}

	/**
	 * Grows the set by at most requestSize and never past getMaxConsumers, and only while RUNNING.
	 * The two checks before the lock only skip taking it; the limit is recomputed under the lock.
	 * Example: max 5, 3 active, request 4 gives available 2, so addSize is 2.
	 */
	protected void addConsumers(int requestSize) throws StreamingSubsystemException {
		if (requestSize < 1) {
			JournalLogger.logDebugPlus(2, 998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " is not requesting any additional consumers at this time [status: " + this.getStatus() + "]");
			return;
		}
			
		if (count() == _trigger.getMaxConsumers()) {
			JournalLogger.logDebugPlus(2, 998, SUBSYSTEM_ID,  "Streaming trigger " + this._trigger.getName() + " is not requesting any additional consumers because max consumers are already in use [status: " + this.getStatus() + "]");
			return;
		}
		
		JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " attempting to add " + requestSize + " additional consumer(s) [status: " + this.getStatus() + "]");	
		synchronized(_startStopLock) {
			// Returns silently in any other state, such as SUSPENDED or PREPARING_TO_STOP.
			if (!_status.equals(Status.RUNNING)) return;
			
			int usedSize = count();
			int availableSize = Math.max(_trigger.getMaxConsumers() - usedSize, 0);
		
			int addSize = Math.min(availableSize, requestSize );
		
			
			Consumer<String,Object>[] consumers = null;
			List<Consumer<String,Object>> consumerList = new ArrayList<Consumer<String,Object>>();
			
			for ( int i = 0; i < addSize; i++ ) {
				try {
					ConnectionGroup connection = _alias.getConnectionGroup();
					if (connection == null) {
						throw new StreamingSubsystemException("ConnectionGroup is null - TODO");
					} 
					
					Consumer<String,Object> consumer = connection.createConsumer(_trigger.getConsumerConfig());
					consumerList.add(consumer);
				} catch (TooManyConsumersException tml) {
					JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " is configured to use more consumers than there are partitions [maxConsumers: " + _trigger.getMaxConsumers() + ", partitions: " + consumerList.size() + "]");
					break;
				} catch ( Throwable e ) {
					setStatus(Status.STOPPED);					
					_trigger.setLastError(e, Trigger.FailureType.RUNTIME_ERROR);
					JournalLogger.logError(209, SUBSYSTEM_ID, new String[] { this._trigger.getName(), e.toString() });
					Server.logError(e);
					throw new StreamingSubsystemException(e);
				}				
			}
			consumers = new Consumer[consumerList.size()];
			consumerList.toArray(consumers);
			
			if (consumers.length > 0) {
				JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " was assigned " + consumers.length + " consumer(s)");
				try {
					// New tasks continue from usedSize, e.g. with 3 active the new ones get
					// indexes 3 and 4.
					int index = usedSize;
					for (Consumer consumer : consumers) {
						ConsumerTask consumerTask = new ConsumerTask(this, consumer, getThreadPool(), index++);
						ConsumerTask oldTask = _activeTaskMap.put(String.valueOf(consumer.getIdentifier()), consumerTask);
						if (oldTask != null) {
							ConsumerTask.Status oldStatus = oldTask.getStatus();
							if (oldStatus.equals(ConsumerTask.Status.PROCESSING)) {
								JournalLogger.logInfo(998, SUBSYSTEM_ID, "Warning: Streaming trigger " + this._trigger.getName() + " is still processing old events with consumer-" + consumer.getIdentifier());
							}
						}
					}
					
					// As in startConsumers, this pass covers every task in the map, not only those
					// created here.
					_activeTaskMap.forEach((k, v) -> {
						if (_deadTaskMap.containsKey(k)) {
							ConsumerTask deadTask = _deadTaskMap.get(k);
							if (deadTask.getStatus().equals(ConsumerTask.Status.STOPPED)) 
								_deadTaskMap.remove(k);
							else
								JournalLogger.logInfo(998, SUBSYSTEM_ID, "Warning: Streaming trigger " + this._trigger.getName() + " consumer-"+ v.getConsumerId() + " is restarting with some old threads still active.");
						}
						JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " is preparing to start consumer-"+ v.getConsumerId());
						getThreadPool().runTarget(v);
					});
				} catch ( Throwable e ) {
					setStatus(Status.STOPPED);
					endAllTasks(0);	
					_trigger.setLastError(e, Trigger.FailureType.RUNTIME_ERROR);
					JournalLogger.logError(209, SUBSYSTEM_ID, new String[] { this._trigger.getName(), e.toString() });
					Server.logError(e);
					throw new StreamingSubsystemException(e);
				}
				
				setStatus(Status.RUNNING);
				return;
			}

			JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " was not assigned any consumers");
			throw new StreamingSubsystemException(StreamingBundle.UNEXPECTED_ERROR, "Streaming trigger " + this._trigger.getName() + " was not assigned any consumers");	        
		}
	}
	
	/**
	 * Asks every task to stop, waits for them through endAllTasks, force-closes those that are
	 * left, then empties the map. It returns early only from STOPPED, so it also proceeds from
	 * INIT or PREPARING_TO_STOP.
	 */
	public void stopConsumers( int timeoutInSeconds ) {
		JournalLogger.logDebugPlus(2, 226, SUBSYSTEM_ID, new String[] { this._trigger.getName(), this._status.toString() });
		synchronized(_startStopLock) {
			if (_status.equals(Status.STOPPED)) return;

			setStatus(Status.STOPPING);
			
			_activeTaskMap.forEach((k, v) ->{
				v.stop();
			});
			
			endAllTasks(timeoutInSeconds);
			// Cleared only after endAllTasks, which first copies force-closed tasks still
			// processing into _deadTaskMap.
			_activeTaskMap.clear();
			
			setStatus(Status.STOPPED);
			
			JournalLogger.logInfo(211, SUBSYSTEM_ID, this._trigger.getName());
		}
	}
	
	/**
	 * Signals every task to stop without waiting and without the lock; the tasks stay in the map,
	 * so a later stopConsumers still waits on them and clears them.
	 */
	public void prepareToStop() {
		if (_status.equals(Status.STOPPED)) return;

		setStatus(Status.PREPARING_TO_STOP);
		_activeTaskMap.forEach((k, v) -> { 
			v.stop();
		});	
	}
	
	/**
	 * Stops the task for an inactive consumer only while more than getMinConsumers tasks are
	 * active. Under the lock the status is checked again, but the size test there only requires
	 * two or more tasks. An unknown id leaves the map unchanged, though the closing log line still
	 * runs.
	 */
	public void removeExtraConsumers(long consumerId) {
		JournalLogger.log(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " is checking if consumer-" + consumerId + " should be stopped because of inactivity [status: " + this._status +", count = " + this._activeTaskMap.size() + ", minConsumer = " + this._trigger.getMinConsumers() + "]");
		if ((this._status.equals(Status.STOPPED)) || (this._status.equals(Status.STOPPING)) )return;		
		// Example: with min 2, two active tasks return here, and three go on to the lock.
		if (this._activeTaskMap.size() <= this._trigger.getMinConsumers()) return;

		synchronized(_startStopLock) {
			if ((this._status.equals(Status.STOPPED)) || (this._status.equals(Status.STOPPING)) )return;					
			if (this._activeTaskMap.size() < 2) return;
			
			ConsumerTask task = this._activeTaskMap.get(String.valueOf(consumerId));
			if (task != null) {
				task.stop();
				// Once removed, the task no longer counts toward count(), and stopConsumers no
				// longer waits on it.
				this._activeTaskMap.remove(String.valueOf(consumerId));				
			}
		}
		
		JournalLogger.log(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " has stopped consumer-" + consumerId + " because of inactivity [status: " + this._status + "] count = " + this._activeTaskMap.size()+"]");
	}
	
	/**
	 * Suspends each task and marks SUSPENDED without the lock; isRunnable stays true, but
	 * addConsumers will not grow the set.
	 */
	public void suspendAllTasks() {
		_activeTaskMap.forEach((k, v) -> { 
			v.suspend();
		});
		setStatus(Status.SUSPENDED);
	}		

	/**
	 * Sets RUNNING after resuming each task, whatever the prior status was.
	 */
	public void resumeAllTasks() {
		_activeTaskMap.forEach((k, v) -> { 
			v.resume();
		});
		setStatus(Status.RUNNING);
	}	

	/**
	 * The id is the map key, String.valueOf of the consumer identifier; an unknown id is ignored.
	 */
	public void suspendTask(String id) {
		ConsumerTask task = _activeTaskMap.get(id);
		if (task != null) {
			task.suspend();
		}
	}		

	public void resumeTask(String id) {
		ConsumerTask task = _activeTaskMap.get(id);
		if (task != null) {
			task.resume();
		}
	}		

	/**
	 * Polls about once per second until every active task reports STOPPED, for a number of seconds
	 * clamped to 0..30, e.g. 45 becomes 30 and -5 becomes 0. Tasks not stopped by then are
	 * force-closed, and those still PROCESSING afterwards are also copied into _deadTaskMap; none
	 * are removed from the active map here.
	 */
	private void endAllTasks(int timeoutInSeconds) {
		timeoutInSeconds = Math.max(Math.min(timeoutInSeconds, 30), 0);		
		int retryCount = 0;
		boolean stopped = areAllConsumersStopped();
		while (!stopped) {
			// The post-increment allows exactly timeoutInSeconds sleeps, e.g. 3 gives at most
			// three one-second waits before forcing.
			if (retryCount++ >= timeoutInSeconds) break;
			
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException localInterruptedException) { }
			stopped = areAllConsumersStopped();
		}
				
		if (!stopped) {
			JournalLogger.log(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " is forcing all consumers to stop after " + timeoutInSeconds + " seconds");
			_activeTaskMap.forEach((k, v) -> { 
				v.forceClosed();
			});
			// Checked after forceClosed, so only tasks still PROCESSING at that point are tracked;
			// a later start under the same key warns until that dead task reaches STOPPED.
			_activeTaskMap.forEach((k, v) -> { 
				if (v.getStatus().equals(ConsumerTask.Status.PROCESSING))
					_deadTaskMap.put(k, v);
			});
		}
	}

	/**
	 * Builds one IData per active task, ordered by consumer id through the TreeMap. Two tasks with
	 * the same consumer id would collapse into one entry. lastTaskStatusChange is the time in
	 * milliseconds since that task last changed status.
	 */
	public IData[] getConsumerReport() {
		
		Map<Long, IData> consumers = new TreeMap<Long, IData>();
		_activeTaskMap.forEach((k, v) -> { 			
			Long cid = v.getConsumerId();			
			IData entry = IDataFactory.create();
	   		IDataCursor ic = entry.getCursor();		
			IDataUtil.put(ic, "consumerKey", k);
			IDataUtil.put(ic, "consumerId", v.getConsumerId());
			IDataUtil.put(ic, "consumerIndex", v.getConsumerIndex());
			IDataUtil.put(ic, "consumerStatus", v.getStatus());
			IDataUtil.put(ic, "partitionsDisplay", v.getPartitionsDisplay());			
			IDataUtil.put(ic, "consumerActiveEvents", v.getActiveEventCount());
			IDataUtil.put(ic, "consumerSessionEvents", v.getSessionEventCount());
			IDataUtil.put(ic, "consumerTotalEvents", v.getTotalEventCount());
			Duration duration =  Duration.between(v.getLastStatusChangeTime(), Instant.now());
			IDataUtil.put(ic, "lastTaskStatusChange", duration.toMillis());
			IDataUtil.put(ic, "lastTaskStatusChangeDisplay", Trigger.formatDurationDisplay(duration));
			consumers.put(cid, entry ); 
		});
			

		
		IData[] itemData = new IData[consumers.size()];
		itemData = consumers.values().toArray(itemData);		
		return itemData;
	}
	
	/**
	 * True if at least one task is POLLING or PROCESSING; an empty map gives false.
	 */
	public boolean areAnyConsumersRunning() {
		return _activeTaskMap.entrySet().stream().anyMatch(e -> (e.getValue().getStatus().equals(ConsumerTask.Status.POLLING)||e.getValue().getStatus().equals(ConsumerTask.Status.PROCESSING)));
	}
	
	/**
	 * allMatch on an empty stream is true, so with no tasks endAllTasks returns without waiting or
	 * forcing.
	 */
	private boolean areAllConsumersStopped() {
		return _activeTaskMap.entrySet().stream().allMatch(e -> e.getValue().getStatus().equals(ConsumerTask.Status.STOPPED));
	}	
	
	protected ConnectionAlias getConnectionAlias() {
		return _alias;		
	}
	protected ConsumerThreadPool getThreadPool() {
		return _threadPool;		
	}
	
	Trigger getTrigger() {
		return _trigger;	
	}	
	
	public int getActiveThreadCount() {
		return 0;
	}
	
	public int count() {
		return _activeTaskMap.size();
	}
	
	/**
	 * Only STARTING, RUNNING and SUSPENDED count; every other state, including REBALANCING and
	 * PREPARING_TO_STOP, does not.
	 */
	public boolean isRunnable() {
		if (( _status.equals(Status.STARTING)) || ( _status.equals(Status.RUNNING)) || ( _status.equals(Status.SUSPENDED))) return true;
		return false;
	}
	
	public boolean isRunning() {
		if ( _status.equals(Status.RUNNING)) return true;
		return false;
	}	
	
	public Status getStatus() {
		return _status;
	}
	/**
	 * Refreshes the change time on every call, even when the new status equals the old one.
	 */
	private void setStatus(Status status) {
		JournalLogger.logDebugPlus(4, 998, SUBSYSTEM_ID, "Listener status changed from " + _status + " to " + status);
		_status = status;
		_lastStatusChangeTime = Instant.now();
	}
	public Instant getLastStatusChangeTime() {
		return _lastStatusChangeTime;
	}
	
	/**
	 * The partition callbacks find the task by the same String.valueOf key used when the task was
	 * stored; a revoke clears the task's partitions.
	 */
	@Override
	public void onRevoked(Collection<TopicPartition> partitions, Consumer consumer) {
		JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " received PartitionAssignmentHandler.onRevoke for consumer-" + consumer.getIdentifier() + ", partition(s) " +  partitions);
		ConsumerTask t = _activeTaskMap.get(String.valueOf(consumer.getIdentifier()));
		t.clearPartitions();
		
	}

	/**
	 * The assigned partitions are handed to the task that owns this consumer.
	 */
	@Override
	public void onAssigned(Collection<TopicPartition> partitions, Consumer consumer) {
		JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " received PartitionAssignmentHandler.onAssigned for consumer-" + consumer.getIdentifier() + ", partition(s) " +  partitions);
		ConsumerTask t = _activeTaskMap.get(String.valueOf(consumer.getIdentifier()));
		t.setPartitions(partitions);
	}

	/**
	 * Lost partitions are handled the same way as revoked ones, by clearing them on the owning
	 * task.
	 */
	@Override
	public void onLost(Collection<TopicPartition> partitions, Consumer consumer) {
		JournalLogger.logInfo(998, SUBSYSTEM_ID, "Streaming trigger " + this._trigger.getName() + " received PartitionAssignmentHandler.onLost for consumer-" + consumer.getIdentifier() + ", partition(s) " +  partitions);
		ConsumerTask t = _activeTaskMap.get(String.valueOf(consumer.getIdentifier()));
		t.clearPartitions();
	}

}
