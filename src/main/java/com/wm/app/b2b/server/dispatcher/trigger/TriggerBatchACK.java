/*
 * Collects acknowledgement sequence numbers from callers and hands them in batches to a transport
 * on a shared background thread. queueAckToTransport registers the instance with
 * TriggerBatchACKManager on first use, appends numbers under _ackListGate, posts the manager's
 * work semaphore, and blocks on _ackQueuePause while the active list is full. doAcksToBroker, run
 * by the manager thread, swaps the two lists so callers keep filling one while the other is
 * drained. It then releases a blocked caller and acknowledges the drained numbers, retrying one at
 * a time if the batch call throws.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

public class TriggerBatchACK
{

    private boolean _debug = false;

    private String  _name;

    /**
     * Work semaphore shared by every instance the manager holds; it is null until the first queued
     * call, which also fixes _transport.
     */
    private LatchedSemaphore  _ackQueueWait;

    /**
     * Blocks a producer while the active list is full; doAcksToBroker posts it after a swap.
     */
    private LatchedSemaphore  _ackQueuePause = new LatchedSemaphore();

    private int               _batchSize;

    private LongArrayList           _ackList0;

    private LongArrayList           _ackList1;

    /**
     * Active list that producers append to; it always refers to _ackList0 or _ackList1.
     */
    private LongArrayList           _ackList;

    private boolean           _ackListFull;

    private Object            _ackListGate   = new Object();

    private BrokerBaseTransport _transport;

    public TriggerBatchACK(String name, int batchSize)
    {
        _batchSize = batchSize;
        _ackList0 = new LongArrayList(batchSize);
        _ackList1 = new LongArrayList(batchSize);
        _ackList = _ackList0;
        _name = name;
    }

    public synchronized void queueAckToTransport(long[] seqNos, BrokerBaseTransport transport)
    {
        // Only the first call registers and captures the transport, so transports passed on later
        // calls are ignored.
        if (_ackQueueWait == null)
        {
            _ackQueueWait = TriggerBatchACKManager.register(this);
            _transport = transport;
        }

        boolean done = false;
        if (seqNos != null && seqNos.length > 0)
        {
            while (!done)
            {
                synchronized (_ackListGate)
                {
                    // Capacity is checked before adding, so a list can grow past _batchSize: with
                    // _batchSize 100, 99 numbers held and 5 new ones, all 5 are added and the size
                    // becomes 104.
                    if (_ackList.size() < _batchSize)
                    {
                        _ackList.add(seqNos);
                        done = true;
                    }
                    else
                    {
                        _ackListFull = true;
                        done = false;
                    }
                }

                // Posted whether or not the add succeeded, so the acker also runs when the list is
                // full and frees space by swapping.
                _ackQueueWait.semPost();

                if (!done)
                {
                    try
                    {
                        // The instance monitor stays held while waiting, so other callers on this
                        // instance queue behind it; after an interrupt the semaphore is reset and
                        // the add is tried again.
                        _ackQueuePause.semWaitReset();
                    }
                    catch (InterruptedException e)
                    {
                        _ackQueuePause.semReset();
                    }
                }
            }
        }
    }

    void doAcksToBroker()
    {
        LongArrayList currentList;
        synchronized (_ackListGate)
        {
            currentList = _ackList;
            // The swap happens inside the gate, so new numbers go to the other list while
            // currentList is sent without holding the lock.
            if (_ackList == _ackList0)
            {
                _ackList = _ackList1;
            }
            else
            {
                _ackList = _ackList0;
            }

            // An empty list is now active, so one waiting producer can be let through.
            if (_ackListFull)
            {
                _ackListFull = false;
                _ackQueuePause.semPost();
            }
        }

        for (int i = 0; i < currentList.size(); i++)
        {
            // toArray followed by clear empties the list, so the next check of the loop condition
            // ends the loop after one pass.
            long[] acks = currentList.toArray();
            currentList.clear();
            if (acks.length > 0)
            {
                if (_debug)
                {
                    System.out.println("BrokerTransport Acking:" + acks.length);
                }

                try
                {
                    _transport.acknowledge(acks);
                }
                catch (Throwable ex)
                {

                    // When the batch call throws, each number is resent on its own; a number that
                    // still fails is logged as critical with the batch failure's text and this
                    // instance's name, and is not queued again.
                    long[] seqRetry = new long[1];

                    for (int j = 0; j < acks.length; j++)
                    {
                        // retry each ack individually
                        seqRetry[0] = acks[j];
                        try
                        {
                            _transport.acknowledge(seqRetry);
                        }
                        catch (Throwable ex2)
                        {
                            Object[] args = { ex.toString(), _name };
                            JournalLogger.logCritical(49, 98, args);
                        }
                    }
                }
            }
        }
    }

    /**
     * Growable buffer of primitive longs with no locking of its own; producers use it under
     * _ackListGate, and the drain uses it only after it has been swapped out.
     */
    public class LongArrayList
    {

        private long[] _al;

        private int    _size;

        public LongArrayList(int capacity)
        {
            _al = new long[capacity];
            _size = 0;
        }

        public int size()
        {
            return _size;
        }

        public void clear()
        {
            _size = 0;
        }

        public void add(long l)
        {
            if (_size < _al.length)
            {
                _al[_size] = l;
                _size++;
            }
            else
            {
                // When full, it grows by exactly one slot and copies the existing contents.
                long[] al = new long[_size + 1];
                System.arraycopy(_al, 0, al, 0, _size);
                al[_size] = l;
                _al = al;
                _size++;
            }
        }

        public LongArrayList(long[] list)
        {
            // Copies the given array, so later changes to it do not affect this list.
            _al = new long[list.length];
            System.arraycopy(list, 0, _al, 0, list.length);
            _size = list.length;
        }

        public long get(int index)
        {
            // Indexes at or past the size return -1 instead of throwing.
            if (index < _size)
            {
                return _al[index];
            }
            else
            {
                return -1;
            }
        }

        public void add(long[] l)
        {
            // Fits in place only when strictly below capacity; otherwise it reallocates to exactly
            // the combined length, e.g. size 3, capacity 5, adding 2 gives 5 < 5 false and a new
            // array of 5.
            if (_size + l.length < _al.length)
            {
                System.arraycopy(l, 0, _al, _size, l.length);
                _size += l.length;
            }
            else
            {
                long[] al = new long[_size + l.length];
                System.arraycopy(_al, 0, al, 0, _size);
                System.arraycopy(l, 0, al, _size, l.length);
                _al = al;
                _size = al.length;
            }
        }

        public long[] toArray()
        {
            // Returns a copy trimmed to the current size.
            long[] ret = new long[_size];
            System.arraycopy(_al, 0, ret, 0, _size);
            return ret;
        }
    }
}
