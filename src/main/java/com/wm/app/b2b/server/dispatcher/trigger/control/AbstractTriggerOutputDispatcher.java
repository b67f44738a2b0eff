/*
 * Runs a dispatcher thread that walks every registered trigger control, pulls ready messages for
 * broker-local triggers and submits one TriggerTask per message to the shared controlled thread
 * pool; subclasses supply the store and the task type. When a whole pass finds nothing, the thread
 * waits on the latch given to the constructor. A second "Acker" thread drains message-store acks
 * queued through queueAckToMsgStore and sends their ids in batches per store. start launches both
 * threads and the batch ack manager. stop clears the shared run flag, wakes both threads and
 * unregisters the control strategies.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerBatchACKManager;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.control.ControlException;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;

/** This is the main server thread that decides which input is ready and hands
 *  it off to the Trigger Execution thread pool for processing.
 */
public abstract class AbstractTriggerOutputDispatcher
    implements Runnable, ITriggerOutputDispatcher
{
    //
    // Class Variables
    //
    private static final boolean _debug = false;

    //
    // Instance Variables
    //
    private boolean _active = false;
    protected IDispatcherManager _dm;
    /**
     * Loop condition for both the dispatcher thread and the acker thread; start sets it and stop
     * clears it.
     */
    private boolean _keepRunning;
    protected String _name;
    /**
     * Latch the run loop waits on after a pass that found no messages; posting it starts the next
     * pass.
     */
    protected LatchedSemaphore _messageWait;
    
    /**
     * Simple check we can ask for the state
     */
    public boolean isActive() 
    {
        return _active;
    }    
    
    /**
     * No-op.
     */
    public void init() throws CommException 
    {
    }    
    
    /**
     * No-op.
     */
    public void shutdown() throws CommException
    {        
    }

    private ControlledTriggerSvcThreadPool _triggerTaskThreadPool =
    ControlledTriggerSvcThreadPool.getInstance();
    private Thread _runner;

    // double-buffered ack queues, drained by the acker thread
    private Object _ackQueueGate = new Object();
    private LinkedList _ackQueue0 = new LinkedList();
    private LinkedList _ackQueue1 = new LinkedList();
    /**
     * Producers append to whichever list this points at. doAcksToMsgStore swaps it to the other
     * list under _ackQueueGate, so new acks can be queued while the detached list is drained
     * outside the lock.
     */
    private LinkedList _ackQueueActive = _ackQueue0;
    private Thread _ackQueueRunner;
    /**
     * Posted by each queued ack and by stop; the acker thread waits on it between drains.
     */
    private LatchedSemaphore _ackQueueWait = new LatchedSemaphore();
    /**
     * Limit on the ids grouped into one ackMessage call, checked after each id is added in the
     * grouping scan. start replaces it with half the pool maximum using integer division, so a
     * maximum of 41 gives 20.
     */
    private int _maxAcks = 20;  // max acks per batch

    /**
     * Registers the trigger control strategies with the server controller.
     */
    protected AbstractTriggerOutputDispatcher(
                                String name,
                                LatchedSemaphore ls,
                                IDispatcherManager dm
                                )
    {
        _dm = dm;
        
        ServerController controller  = 
            ServerController.getInstance();
        // A registration failure is only logged at debug level; construction still completes, and
        // the name and latch are set below.
        try {
            controller.register(TriggerDispatcherStrategy.getInstance());
            TriggerSvcThreadPoolStrategy tstps = 
                TriggerSvcThreadPoolStrategy.getInstance();
            tstps.register(ControlledTriggerSvcThreadPool.getInstance());
            controller.register(tstps);
            
        } catch (ControlException ce) { 
            JournalLogger.logDebug(
                              63,
                              98,
                              name,
                              ce.toString());
        }
        
        _name = name;
        _messageWait = ls;
    }

    /**
     * This is invoked when the Trigger is Started
     */
    public synchronized void start()
    {
        // Must be set before the threads start, because both loops test it first and would exit at
        // once if it were still false.
        _keepRunning = true;
        _runner = new Thread(this, _name);
        _runner.start();

        try
        {
            // Falls back to 20 when the pool cannot report its maximum.
            _maxAcks = ControlledTriggerSvcThreadPool.getInstance().getMax() / 2;
        }
        catch (ControlException e)
        {
            _maxAcks = 20;
        }
        startAcker();
        TriggerBatchACKManager.startAcker();
        JournalLogger.logDebug(
                               21,
                               98,
                               _name);
        _active = true;
    } // start

    void startAcker()
    {
        _ackQueueRunner = new Thread(new AckQueueThread(), _name + ".Acker");
        _ackQueueRunner.start();
    }

    /**
     * This shuts down the thread for this
     * Trigger type
     */
    public synchronized void stop()
        throws CommException
    {
        try
        {
            // Cleared first so that each thread, once woken, sees false and leaves its loop.
            _keepRunning = false;

            if (_runner != null)
            {
                // The interrupt breaks the dispatcher out of its latch wait; run then resets the
                // latch and re-tests _keepRunning.
                _runner.interrupt();
            }
            
            // The acker is woken by a post rather than an interrupt; its loop then re-tests
            // _keepRunning and ends.
            if(_ackQueueRunner != null)
                _ackQueueWait.semPost();
            
            TriggerBatchACKManager.stopAcker();
    
            ServerController controller  = null;
            controller = ServerController.getInstance();
    
            try {
                controller.unregister(TriggerDispatcherStrategy.getInstance());
                controller.unregister(TriggerSvcThreadPoolStrategy.getInstance());
            } catch (ControlException ce) { 
                throw new CommException(ce);
            }
            JournalLogger.logDebug(
                                   22,
                                   98,
                                   _name);
        }
        catch (Exception e)
        {
            // Every failure, including the wrapped unregister failure, leaves through this throw,
            // so _active stays true in that case.
            throw new CommException(e);
        }

        _active = false;
    } // stop.

    /**
     *
     * This is invoked when a message is ready on
     * a Trigger.
     */
     public void run()
    {
        boolean foundAnyMessage = false;
        TriggerDispatcherStrategy tds = 
            TriggerDispatcherStrategy.getInstance();

        while (_keepRunning)
        {
            try
            {
                foundAnyMessage = false;
                TriggerOutputControl current = null;

                Enumeration enu = tds.list();
                
                int loopCount = 0;
                while (enu.hasMoreElements())
                {
                    current = (TriggerOutputControl)enu.nextElement();
                    Trigger trigger = current.getTrigger();
                    
                    /* Do nothing unless this is a Local trigger */
                    if (!trigger.isBrokerLocalTrigger()) 
                        continue;
                    
                    Object store = getMessageStore(trigger);
                    if (store==null)
                    {
                        // no store
                        JournalLogger.logDebugPlus(
                                  2,
                                  84,
                                  98,
                                  "No store for trigger in dispatcher " + getClass().getName());
                        // The break ends the whole pass, not just this trigger. Later triggers
                        // wait for the next pass, and if nothing was found earlier the thread
                        // first waits on the latch.
                        break;
                    }
                    
                    // Returns at most the free executor slots (high limit minus pending) and
                    // raises the pending count by the number returned. It returns null when
                    // delivery or execution is disabled, the control is full or disabled, or the
                    // store read fails.
                    Object[] msg = current.prepareToExecute(store);
                    if(msg != null && msg.length > 0)// there is at least one message
                    {
                        foundAnyMessage = true;
                        
                        IMessageState[] msgState = null;
                        
                        // States are looked up only for an IMessageStore; for any other store,
                        // msgState stays null and every task gets a null state.
                        if(store instanceof IMessageStore)
                        {
                            String[] msgIds = new String[msg.length];
                            for(int i=0; i < msg.length; i++)
                            {
                                msgIds[i] = ((DispatcherMessage)msg[i]).getMsgID();
                            }
                            // The task loop reads msgState[i] for msg[i], so the returned states
                            // are used in the same order as msgIds.
                            msgState = ((IMessageStore) store).peekMsgState(msgIds);
                            msgIds = null;
                        }    

                        // Execute the TriggerTask for every message
                        IMessageState ms = null;
                        for(int i=0; i < msg.length; i++)
                        {
                            if (msgState == null)
                            {
                                ms = null;
                            }
                            else
                            {
                                ms = msgState[i];   // msgState[] will be null if there is an memory queue
                            }

                            TriggerTask task = 
                                createTriggerTask(
                                            (DispatcherMessage)msg[i],
                                            trigger, current, ms
                                            );
                            _triggerTaskThreadPool.runTarget(task);
                        }
                        
                    }
                }
                
                try
                {
                    // Waits only after a pass delivered nothing; after any delivery the loop
                    // rescans at once, so controls with free slots get more messages.
                    if (!foundAnyMessage)
                        _messageWait.semWaitReset();
                }
                catch (InterruptedException ie)
                {
                    // An interrupt, as sent by stop, resets the latch and returns to the loop
                    // test.
                    _messageWait.semReset();
                }
            }
            catch (Throwable t) 
            {
                // Catching Throwable per pass keeps the thread alive after any failure; only the
                // error message is logged.
                JournalLogger.logDebugPlus(
                              2,
                              84,
                              98,
                              "[AbstractTriggerOutputDispatcher.run] " + t.getMessage());
            }
        } // while (_keepRunning)
    } // run()

    /**
     * A general method to impelment getting a message store for this trigger
     */
    protected abstract Object getMessageStore(Trigger trigger);

    /**
     * Create an appropriately typed and command TriggerTask
     * based on this type of Trigger.
     */
    protected abstract TriggerTask
        createTriggerTask(
                          DispatcherMessage msg,
                          Trigger           trigger,
                          TriggerOutputControl control,
                          IMessageState     msgState
                         );


    public void queueAckToMsgStore(DispatcherMessage msg, IMessageStore store)
    { // queue the ack, and shortly it will get batched in the MessageStore
        AckQueueElement elem = new AckQueueElement(msg.getMsgID(), store);
        synchronized(_ackQueueGate)
        {
            // Added under the gate so it cannot race with the list swap in doAcksToMsgStore.
            _ackQueueActive.add(elem);
        }
        _ackQueueWait.semPost();
    }

    public void doAcksToMsgStore()
    {
        LinkedList queue;
        int size;
        synchronized(_ackQueueGate)
        {
            if (_ackQueueActive.size() == 0)
            { return; }

            // Example: if producers were filling _ackQueue0, after the swap they fill _ackQueue1
            // while _ackQueue0 is drained here.
            queue = _ackQueueActive;
            if(_ackQueueActive == _ackQueue0)
            {
                _ackQueueActive = _ackQueue1;
            }
            else
            {
                _ackQueueActive = _ackQueue0;
            }
        }
        AckQueueElement elem;
        IMessageStore store;
        ArrayList al = new ArrayList();

        String[] ids;

        while (true)
        {
            // Each outer pass takes the head element's store, gathers ids for that same store and
            // sends them in one call; the method returns when the detached list is empty.
            size = queue.size();

            if (size == 0)
            {
                return;
            }

            elem = (AckQueueElement) queue.removeFirst();

            size--;

            store = elem.store;
            al.add(elem.msgId);
            int i = 1;
            // The scan starts at index 1, so index 0 is left for a later pass. Example with
            // _maxAcks 20 and [a/S1, b/S2, c/S1, d/S1]: a is taken, then c and d match S1 and are
            // removed, giving ids [a, c, d]; b is acked alone in the next pass.
            while (i < size)
            {
                elem = (AckQueueElement) queue.get(i);
                // Stores are matched by reference, not by equals.
                if (store == elem.store)
                {
                    // removing shifts the next element into index i
                    al.add(elem.msgId);
                    queue.remove(i);
                    size--;
                    // At the limit the scan stops; the remaining ids for this store stay queued
                    // for a later pass.
                    if (al.size() == _maxAcks)
                    { break; }
                }
                else
                {
                    i++;
                }
            }

            size = al.size();
            ids = new String[size];

            for (i = 0; i < size; i++)
            {
                ids[i] = (String) al.get(i);
            }
            try {
                try
                {
                    store.ackMessage(ids);
                }
                catch (Throwable e)
                {
                    Object[] args = {e.toString(), store.getId()};
                    JournalLogger.logCritical(
                            49,
                            98,
                            args);
                }
            } catch (OutOfMemoryError oom) { 
                // The inner handler already catches errors from the batch call, so this path runs
                // only when an OutOfMemoryError escapes that handler. Each id is then acked on its
                // own, with logging per id.
                for(i=0;i<ids.length;i++){
                    try
                    {
                        store.ackMessage(ids[i]);
                    }
                    catch (Throwable e)
                    {
                        Object[] args = {e.toString(), store.getId()};
                        JournalLogger.logCritical(
                                49,
                                98,
                                args);
                    }
                }
            }
            
            al.clear();
        } // while
    }

    /**
     * Drains before its first wait, so acks queued before start are sent. After stop posts the
     * latch, the loop test fails and the thread ends.
     */
    class AckQueueThread implements Runnable
    {
        public void run()
        {
            while (_keepRunning)
            {
                doAcksToMsgStore();
                try
                {
                    _ackQueueWait.semWaitReset();
                }
                catch (InterruptedException e)
                {
                    _ackQueueWait.semReset();
                }
            }
        }
    }

    /**
     * Pairs a queued message id with the store it must be acknowledged in.
     */
    class AckQueueElement
         {
         AckQueueElement(String m, IMessageStore s)
         {
            msgId = m;
            store = s;
         }
         String msgId;
         IMessageStore store;
         }


}
