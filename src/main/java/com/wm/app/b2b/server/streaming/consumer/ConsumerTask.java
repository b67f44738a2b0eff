/*
 * Runs one streaming consumer on its own thread and feeds received events, grouped by topic
 * partition, to one ProcessingEngine per partition. The engines are created on demand and kept in
 * a map. The loop waits for server startup, then repeats while both the dispatcher and this task
 * are runnable. Each pass blocks while suspended, polls the provider, processes, and may ask the
 * dispatcher to add or remove consumers. Every phase records a Status and timestamp, which
 * forceClosed reads to choose between waking a poll and closing the consumer. As the engines'
 * result handler, the task commits finished events unless the trigger auto-commits. Shutdown
 * closes the consumer and notifies the thread pool.
 */
package com.wm.app.b2b.server.streaming.consumer;

import com.zallador.eventstreaming.api.Consumer;
import com.zallador.eventstreaming.api.EventId;
import com.zallador.eventstreaming.api.StreamingEvent;
import com.zallador.eventstreaming.api.StreamingEvents;
import com.zallador.eventstreaming.api.TopicPartition;
import com.zallador.eventstreaming.api.exceptions.StreamingException;
import com.zallador.eventstreaming.api.exceptions.WakeupException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.ProcessingEngine;
import com.wm.app.b2b.server.streamprocessing.ProcessingResultHandler;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsumerTask implements Runnable, ProcessingResultHandler {

    /**
     * toString returns the display text rather than the constant name, e.g. "Requesting Events"
     * for POLLING.
     */
    public static enum Status {
        INIT("Initializing"),
        STARTING("Starting"),
        POLLING("Requesting Events"),
        BLOCKING("Suspended"),
        PROCESSING("Processing Events"),
        STOPPING("Stopping"),
        STOPPED("Stopped");

        private final String displayName;

        Status(String display) {
            displayName = display;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    
    /**
     * Only stop() clears this flag; the loop also ends when the dispatcher stops being runnable.
     */
    private boolean _active = true;
    private Collection<TopicPartition> _partitions = null;
    /**
     * Takes -1 while no partitions have been set or null was set, 0 after clearPartitions, and the
     * collection size otherwise. The run loop's scaling checks depend on these values.
     */
    private int _partitionCount = -1;

    private Status _status;
    private Instant _lastStatusChangeTime;

    /**
     * Holds the size of the batch being processed and is reset to 0 afterwards. The session count
     * grows until stop() folds it into the total.
     */
    private int _activeEventCount;
    private long _sessionEventCount;
    private long _totalEventCount;

    /**
     * suspend() resets this latch and resume() and stop() post it. The loop treats an unsignaled
     * latch as suspended and waits on it.
     */
    protected LatchedSemaphore _suspendLatch = new LatchedSemaphore(true);

    /**
     * Start points for the cleanup and expansion delays. Every partition change resets them, so
     * each delay counts from the latest assignment.
     */
    private Instant _previousAddCheck;
    private Instant _previousDeleteCheck;
       
    /**
     * Only processEvents touches this map, and only on the run thread, so it is not synchronized.
     */
    private final Map<TopicPartition, ProcessingEngine> _engineMap = new HashMap<>();
    private final ConsumerTaskDispatcher _dispatcher;
    private final ProcessingRules _rules;
    private final Consumer<byte[], byte[]> _streamConsumer;
    private final int _consumerIndex;
    private final long _consumerId;
    private final ConsumerThreadPool _threadPool;

    /**
     * ACTIVE is used right after a non-empty batch so a backlog drains quickly. INACTIVE, the
     * trigger's polling interval, is used after an empty poll.
     */
    private final Duration ACTIVE;
    private final Duration INACTIVE;

    private static final int ACTIVE_POLLING_INTERVAL_IN_MS = 50;
    private static final int WAIT_FOR_POLLING_AFTER_WAKE_IN_MS = 100;
 
    ConsumerTask(ConsumerTaskDispatcher dispatcher, Consumer<byte[], byte[]> streamConsumer, ConsumerThreadPool threadPool, int consumerIndex)
    throws Exception {
        _dispatcher = dispatcher;
        _rules = _dispatcher.getTrigger().createProcessingRules();
        _streamConsumer = streamConsumer;
        _consumerId = _streamConsumer.getIdentifier();
        _consumerIndex = consumerIndex;
        _threadPool = threadPool;

        ACTIVE = Duration.ofMillis(ACTIVE_POLLING_INTERVAL_IN_MS);
        INACTIVE = Duration.ofMillis(_dispatcher.getTrigger().getPollingIntervalMillis());

        setStatus(Status.INIT);
    }

    public void run() {    
        // The consumer id in the thread name ties log lines and thread dumps to this task.
        Thread.currentThread().setName("Streaming trigger " + _dispatcher.getTrigger().getName() + " consumer-" + _consumerId);
        setStatus(Status.STARTING);

        JournalLogger.logInfo(998, 179, "Streaming trigger " + _dispatcher.getTrigger().getName() + " is starting consumer-" + _consumerId + " from index " +
            _consumerIndex + " on thread \"" + Thread.currentThread().getName() + "\"");

        initialize();

        _previousAddCheck = Instant.now();
        _previousDeleteCheck = Instant.now();

        // The first poll uses the slow interval because nothing has been received yet.
        Duration pollingTime = INACTIVE;
        while (isRunnable()) {

            if (isSuspended()) {
                setStatus(Status.BLOCKING);
                waitWhileSuspended();
                // stop() posts the latch to release the wait, so runnability must be checked again
                // before polling.
                if (!isRunnable()) break; //EARLY EXIT
            }
            
            setStatus(Status.POLLING);
            JournalLogger.logDebugPlus(2, 998, 179, "Streaming trigger " + _dispatcher.getTrigger().getName() +
                " consumer-" + _consumerId + " is polling for events");

            StreamingEvents<byte[], byte[]> events = null;

            try {
                
                // The lock is shared with destroy, so close waits for any receive in progress to
                // return. A WakeupException leaves events null and the pass is handled like an
                // empty poll.
                synchronized(_streamConsumerLock) {
                    try {
                        events = _streamConsumer.receive(pollingTime);
                    } catch (WakeupException w) {
                        //Consumer was woken up by forceClosed() while polling.
                    }
                }

                if (events != null && events.count() > 0) {
                    pollingTime = ACTIVE;
                    JournalLogger.logInfo(998, 179, "Trigger " + _dispatcher.getTrigger().getName() +
                        " consumer-" + _consumerIndex + " received " + events.count() + " event(s)");
                } else {
                    pollingTime = INACTIVE;
                }

                // Processing and consumer scaling happen only while the dispatcher reports
                // running.
                if (isRunning()) {
                    setStatus(Status.PROCESSING);
                    processEvents(events);

                    // With no partitions, once the cleanup delay has passed, the task passes its
                    // own id to removeExtraConsumers and then calls addConsumers with -1. With
                    // more than one partition, once the expansion delay has passed, it asks for
                    // one fewer consumer than partitions; for example, 4 partitions give
                    // addConsumers(3). A count of 1 or -1 triggers neither.
                    if (_partitionCount == 0) {
                        if (ChronoUnit.MILLIS.between(_previousDeleteCheck, Instant.now()) > _dispatcher.getTrigger().getConsumerCleanupDelayMillis()) {
                            _dispatcher.removeExtraConsumers(_consumerId);
                            _dispatcher.addConsumers(_partitionCount-1);
                            _previousDeleteCheck = Instant.now();
                        }
                    } else if (_partitionCount > 1) {
                        if (ChronoUnit.MILLIS.between(_previousAddCheck, Instant.now()) > _dispatcher.getTrigger().getConsumerExpansionDelayMillis()) {
                            _dispatcher.addConsumers(_partitionCount-1);
                            _previousAddCheck = Instant.now();
                        }
                    }
                }
                
            } catch (StreamingException | StreamingSubsystemException se) {
                // Provider and subsystem failures are logged and the loop goes on to the next
                // poll.
                JournalLogger.logInfo(998, 179, "Trigger " + _dispatcher.getTrigger().getName() +
                    " consumer-" + _consumerIndex + " failed to consume events from provider: " + se);
            }
        }

        JournalLogger.logInfo(998, 179, "Streaming trigger " + _dispatcher.getTrigger().getName() +
            " consumer-" + _consumerId + " is stopping thread \"" + Thread.currentThread().getName() + "\"");
        
        // The status becomes STOPPING before the consumer is closed and STOPPED after. The pool
        // learns of completion only once the close has been attempted.
        setStatus(Status.STOPPING);
        destroy();
        setStatus(Status.STOPPED);

        _threadPool.onComplete();
    }

    /**
     * Returns the number of partitions in the batch, or 0 for a null or empty batch. Engine
     * creation passes the shared rules, this handler, 0 and the partition. If creation fails, that
     * partition's events are skipped this pass and creation is retried on the next batch. Each
     * partition's failure is logged on its own, so other partitions still run.
     */
    private int processEvents(StreamingEvents<byte[], byte[]> receivedEvents) {
        if (receivedEvents != null && receivedEvents.count() > 0) {
            _activeEventCount = receivedEvents.count();
            _sessionEventCount += _activeEventCount;

            Set<TopicPartition> receivedPartitions = receivedEvents.partitions();
            
            receivedPartitions.forEach(partition -> {
                List<StreamingEvent<byte[], byte[]>> receivedEventsPerPartition = receivedEvents.events(partition);
                ProcessingEngine engine = _engineMap.get(partition);

                if (engine == null) {
                    try {
                        engine = new ProcessingEngine(_rules, this, 0, partition);
                        _engineMap.put(partition, engine);
                    } catch (Exception e) {
                        JournalLogger.logError(998, 179, "Failed to create/register new processing engine: " + e);
                    }
                }
                
                if (engine != null) {
                    try {
                        engine.processEvents(receivedEventsPerPartition);
                    } catch (Exception e) {
                        JournalLogger.logError(998, 179, "Event processing failed: " + e);
                        Server.logError(e);
                    }
                }
            });
            
            // Engines whose partition had no events in this batch are still called, with null.
            _engineMap.forEach((key, value) -> { 
                if (!receivedPartitions.contains(key)) {
                    try {
                        value.processEvents(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            _activeEventCount = 0;
            return receivedPartitions.size();
        } 
        
        // After an empty poll every engine is called with null. One try surrounds the loop, so an
        // exception ends the pass and engines later in map order are skipped until the next poll.
        try {
            for (Map.Entry<TopicPartition, ProcessingEngine> engine : _engineMap.entrySet()) {
                engine.getValue().processEvents(null);
            }
        } catch (Exception e) {
            JournalLogger.logError(998, 179, "Event processing failed: " + e);
            Server.logError(e);
        }

        return 0;
    }

    public void suspend() {
        // The suspension takes effect at the top of the next loop pass, not in the middle of a
        // poll or of processing.
        _suspendLatch.semReset();
    }

    public void resume() {
        _suspendLatch.semPost();
    }

    /**
     * Posting the latch wakes a suspended loop so it can see that _active is false. Folding the
     * counts leaves getTotalEventCount unchanged: a total of 10 and a session of 5 become a total
     * of 15 and a session of 0.
     */
    public void stop() {
        _active = false;
        _suspendLatch.semPost();

        long totalEventCount = _totalEventCount + _sessionEventCount;
        _sessionEventCount = 0;
        _totalEventCount = totalEventCount;
    }

    /**
     * Acts only after stop() and before STOPPED. While polling, it wakes the receive so that it
     * ends with WakeupException, then sleeps 100 ms to let the loop move on. While processing, it
     * closes the consumer directly. In any other status it does nothing, and an interrupted sleep
     * is ignored.
     */
    public void forceClosed() {
        if (!_active && !_status.equals(Status.STOPPED)) {
            if (_status.equals(Status.POLLING)) {
                _streamConsumer.wakeup();
                try {
                    Thread.sleep(WAIT_FOR_POLLING_AFTER_WAKE_IN_MS);
                } catch (InterruptedException i) {
                }
            } else if (_status.equals(Status.PROCESSING)) {
                destroy();
            }
        }
    }

    public Status getStatus() {
        return _status;
    }
    public Instant getLastStatusChangeTime() {
        return _lastStatusChangeTime;
    }
    public long getConsumerId() {
        return _consumerId;
    }
    public int getConsumerIndex() {
        return _consumerIndex;
    }
    public Collection<TopicPartition> getPartitions() {
        return _partitions;
    }
    public String getPartitionsDisplay() {
        if (_partitions == null) return "initializing";
        else if (_partitions.isEmpty()) return "passive";
        else return "active " + _partitions;
    }
    public int getPartitionCount() {
        return _partitionCount;
    }

    /**
     * A null argument sets the count to -1. The collection is stored as given, so clearPartitions
     * later empties that same collection.
     */
    public void setPartitions(Collection<TopicPartition> partitions) {
        _partitionCount = partitions == null ? -1 : partitions.size();
        _previousDeleteCheck = Instant.now();
        _previousAddCheck = Instant.now();
        _partitions = partitions;
    }

    public void clearPartitions() {
        // The count becomes 0 even when no collection was ever set, which makes the run loop take
        // its cleanup path.
        _partitionCount = 0;
        if (_partitions != null) {
            _partitions.clear();
        }
        _previousAddCheck = Instant.now();
        _previousDeleteCheck = Instant.now();
    }
    
    public int getActiveEventCount() {
        return _activeEventCount;
    }
    public long getSessionEventCount() {
        return _sessionEventCount;
    }
    public long getTotalEventCount() {
        // The total includes the current session, which stop() has not yet folded in.
        return _totalEventCount + _sessionEventCount;
    }

    private boolean isSuspended() {
        return !_suspendLatch.isSignaled();
    }

    private void waitWhileSuspended() {
        try {
            _suspendLatch.semWait();
        } catch (InterruptedException e) {
            //Do nothing
        }
    }
  
    private void initialize() {
        Server.waitForStartup();
    }

    /**
     * Runnable keeps the loop alive; running, checked separately, decides whether a polled batch
     * is processed.
     */
    private boolean isRunnable() {
        return _dispatcher.isRunnable() && _active;
    }

    private boolean isRunning() {
        return _dispatcher.isRunning();
    }

    /**
     * Closing happens under the receive lock. An IOException is logged and absorbed. Any other
     * Throwable is logged and rethrown to the caller, which is run or forceClosed.
     */
    private void destroy() {
        JournalLogger.logInfo(998, 179, "Streaming trigger " + _dispatcher.getTrigger().getName() +
            " consumer-" + _consumerId + " is closing the provider's Consumer object");

        try {
            synchronized (_streamConsumerLock) {
                _streamConsumer.close();
            }
        } catch (IOException e) {
            JournalLogger.logError(998, 179, "Streaming trigger " + _dispatcher.getTrigger().getName() +
            " consumer-" + _consumerId + " was unable to close the provider's Consumer object: " + e);
        } catch (Throwable t) {
            Server.logError(t);
            throw t;
        }
    }

    private void setStatus(Status status) {
        // Status and timestamp are written together so status readers can tell how long the
        // current phase has lasted.
        _status = status;
        _lastStatusChangeTime = Instant.now();
    }


	@Override
	public void onFatalError(EventId eventId, Throwable t) {
	}

	@Override
	public void onTransientError(EventId eventId, Throwable t) {
	}

	@Override
	public void onSuccess(EventId eventId) {
        // A null id is ignored. With auto-commit the event is only logged; otherwise its id is
        // acknowledged through the provider consumer. An acknowledgement failure is logged at info
        // level and not rethrown.
        if (eventId != null) {
            if (_dispatcher.getTrigger().isAutoCommit()) {
                JournalLogger.logInfo(998, 179, "Streaming trigger " + _dispatcher.getTrigger().getName() +
                    " consumer-" + _consumerId + " has processed events ending with eventId " + eventId + ". Events have been auto-committed.");
            } else {
                JournalLogger.logInfo(998, 179, "Streaming trigger " + _dispatcher.getTrigger().getName() +
        		" consumer-" + _consumerId + " has processed events ending with eventId " + eventId + ". Events will now be committed.");
        		try {
        			_streamConsumer.acknowledge(eventId);
                } catch (Throwable t) {
                    JournalLogger.logInfo(998, 179, "Streaming trigger " + _dispatcher.getTrigger().getName() +
                    " consumer-" + _consumerId + " failed to commit events from eventId: " + eventId + ": " + t);
                }
            }
        }
    }

    /**
     * Instance field initializers run during construction, so the lock exists before run or
     * destroy can use it.
     */
    private final Object _streamConsumerLock = new Object();
}
