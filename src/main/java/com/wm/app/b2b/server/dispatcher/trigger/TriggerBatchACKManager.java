/*
 * Keeps a shared registry of TriggerBatchACK objects and one background daemon thread that
 * repeatedly calls doAcksToBroker on each of them. register adds an object to the list and hands
 * back the semaphore the thread waits on between passes. startAcker launches the thread, and
 * stopAcker clears the run flag and posts the semaphore so the thread wakes and exits.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

public class TriggerBatchACKManager
{

    private static boolean           _keepRunning  = true;

    private static Thread            _ackQueueRunner;

    private static LatchedSemaphore  _ackQueueWork = new LatchedSemaphore();

    private static Vector            _backs        = new Vector();

    private static TriggerBatchACKManager _tbm;

    protected TriggerBatchACKManager()
    {
    }

    /**
     * Duplicate registrations are ignored, and every caller gets the same semaphore, so posting it
     * wakes the runner for another pass.
     */
    public static synchronized LatchedSemaphore register(TriggerBatchACK back)
    {
        if (!_backs.contains(back))
            _backs.add(back);
        return _ackQueueWork;
    }

    public static synchronized void unregister(TriggerBatchACK back)
    {
        _backs.remove(back);
    }

    public static synchronized void startAcker()
    {
        // _tbm is never cleared, even by stopAcker, so only the first call creates a runner
        // thread.
        if (_tbm == null)
        {
            _tbm = new TriggerBatchACKManager();
            _ackQueueRunner = new Thread(_tbm.new AckQueueThread(), ".TransportAcker");
            // As a daemon, the runner does not keep the JVM alive at shutdown.
            _ackQueueRunner.setDaemon(true);
            _ackQueueRunner.start();
        }
    }
    
    public static void stopAcker()
    {
        _keepRunning = false;
        // Without this post, the runner could stay blocked in its wait and never see the cleared
        // flag.
        _ackQueueWork.semPost();
    }

    
    class AckQueueThread implements Runnable
    {
        public void run()
        {
            try
            {
                while (_keepRunning)
                {
                	
                	try
                	{
	                    Iterator iter = _backs.iterator();
	                    while (iter.hasNext())
	                    {
	                        TriggerBatchACK back = (TriggerBatchACK) iter.next();
	                        try
	                        {
	                            back.doAcksToBroker();
	                        }
	                        catch (RuntimeException re)
	                        {
	                            // one trigger failing must not stop acks for the others
	                            Object[] args = { Server.getErrorText(re), "TransportAcker" };
	                            JournalLogger.logCritical(49, 98, args);
	                        }
	                    }
	
	                    try
	                    {
	                        // Blocks until the semaphore is posted; on interrupt the semaphore is
	                        // reset and the next pass starts at once.
	                        _ackQueueWork.semWaitReset();
	                    }
	                    catch (InterruptedException e)
	                    {
	                        _ackQueueWork.semReset();
	                    }
                	}
                	catch (ConcurrentModificationException cme)
                	{
                		// the registered list changed while iterating; start over
                		continue;
                	}
                }
            }
            catch (Throwable t)
            {
                // Any other Throwable leaves the while loop, so the thread ends after this log
                // entry.
                Object[] args = { Server.getErrorText(t), "TransportAcker" };
                JournalLogger.logCritical(49, 98, args);
            }
        }
    }

}
