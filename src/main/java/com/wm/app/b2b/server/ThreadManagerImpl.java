package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.pool.ThreadPool;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.text.UUID;

import java.util.Hashtable;

public class ThreadManagerImpl implements IControlObject {
    private TMThreadPool pool;
    private Hashtable jobs;
    private int threadPriority = Thread.NORM_PRIORITY;
    private String id = "Default";
    private LatchedSemaphore controlLatch = new LatchedSemaphore(true);


    /**
     * Bounds come from system properties with defaults of 10 and 75. If either value cannot be
     * parsed, both fall back to the defaults.
     */
    public void init() {
        int tPoolMax = 0;
        int tPoolMin = 0;

        try{
            tPoolMin = Integer.parseInt(System.getProperty("watt.server.threadPoolMin", "10"));
            tPoolMax = Integer.parseInt(System.getProperty("watt.server.threadPool", "75"));
        }catch (Exception e){
            // Handle any NumberFormatException that was thrown
            tPoolMin= Integer.parseInt("10");
            tPoolMax = Integer.parseInt("75");
        }

        // Set the props to allow console to see the values of this properties
        Config.setProperty("watt.server.threadPoolMin", String.valueOf(tPoolMin));
        Config.setProperty("watt.server.threadPool", String.valueOf(tPoolMax));

        init(tPoolMin, tPoolMax);
    }

    /** Creates a new ThreadPool */
    public void init(int min, int max) {
        pool = new TMThreadPool(min, max);
        pool.setThreadManagerImpl(this);
        jobs = new Hashtable();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setPoolMin(int minPool) {
        pool.setBounds(minPool, pool.getMaxSize());
    }

    public void setPoolMax(int maxPool) {
        pool.setBounds(pool.getMinSize(), maxPool);
    }

    public void setBounds(int minPool, int maxPool) {
        pool.setBounds(minPool, maxPool);
    }

    public int getPoolMin() {
        return pool.getMinSize();
    }

    public int getPoolMax() {
        return pool.getMaxSize();
    }

    public void setPriority(int priority) {
        threadPriority = priority;
    }


    /**
     * Runs the given Runnable in one of the thread manager's
     * managed-resource threads.
     */
    public String runTarget(Runnable target) {
        return runTarget(target, 0L, threadPriority);
    }

    /**
     * Runs the given Runnable in one of the thread manager's
     * managed-resource threads. Times out if an available thread does
     * not become ready
     */
    public String runTarget(Runnable target, long time) {
        return runTarget(target, time, threadPriority);
    }

    /**
     * Runs the given Runnable in one of the thread manager's
     * managed-resource threads. Times out if an available thread does
     * not become ready
     */
    public String runTarget(Runnable target, long time, int priority) throws ISRuntimeException {
        try {
            controlLatch.semWait();
        } catch (Exception e) {
        }

        TMPooledThread newThread = (TMPooledThread)pool.allocate(time);
        if (newThread == null) {
            throw new ISRuntimeException(ServerExceptionBundle.SRV_NO_THREAD,"com.wm.app.b2b.server.resources.ServerExceptionBundle", true);
        }
        String id = UUID.generate();
        newThread.setId(id);
        newThread.setPriority(priority);
        // Registered before the target starts, so the job can be found by id while it runs.
        jobs.put(id, newThread);
        newThread.runTarget(target);
        return id;
    }

    /**
     * Returns the underlying thread pool.
     */
    public ThreadPool getThreadPool() {
        return pool;
    }

    /**
     * Removes the job with the given ID from the job table.
     */
    void cleanup(String id) {
        if(id != null)
            jobs.remove(id);
    }

    /**
     * Gets the running thread associated with the given ID.
     *
     * @param jobId the target id
     */
    public Thread getThread(String jobId) {
        TMPooledThread pt = (TMPooledThread)jobs.get(jobId);
        if (pt != null) {
            Thread t = pt.getThread();
            return t;
        }
        return null;
    }

    /**
     * The job is removed from the table before its thread is interrupted; an unknown id is
     * ignored.
     */
    public void interrupt(String id) {
        if(id == null)
            return;
        TMPooledThread pt = (TMPooledThread)jobs.get(id);
        if (pt != null) {
            cleanup(id);
            pt.interrupt();
        }
    }

    /**
     * Returns the number of active threads in the pool.
     */
    @Override
    public int getActive() throws ControlException {
        return pool.used();
    }

    @Override
    public int getMax() throws ControlException {
        return pool.getMaxSize();
    }

    @Override
    public int getMin() throws ControlException {
        return pool.getMinSize();
    }

    @Override
    public int getStepSize() throws ControlException {
        return pool.getStepSize();
    }

    @Override
    public boolean isActive() throws ControlException {
        return !isSuspended();
    }

    @Override
    public boolean isSuspended() throws ControlException {
        return !controlLatch.isSignaled();
    }

    @Override
    public void setMax(int max) throws ControlException {
        setPoolMax(max);
    }

    @Override
    public void setMin(int min) throws ControlException {
        setPoolMin(min);
    }

    @Override
    public void setStepSize(int size) throws ControlException {
        pool.setStepSize(size);
    }

    /**
     * A value of zero or less leaves the max unchanged but is still logged.
     */
    @Override
    public void stepTo(int value) throws ControlException {

        if (value > 0) {
            setPoolMax(value);
        }
        // Log the debug message
        Object[] args = new Object[] { getId(), Integer.toString(getPoolMax()) };
        JournalLogger.logDebug(46, 14, args);
    }

    @Override
    public String getIdentity() throws ControlException {
        return pool.getPoolName();
    }

    @Override
    public int getPriority() {
        return threadPriority;
    }

    @Override
    public void reset() throws ControlException {
        pool.reset();
    }

    @Override
    public void resume() throws ControlException {
        controlLatch.semPost();
    }

    @Override
    public void stepDown() throws ControlException {
        pool.stepDown();
    }

    @Override
    public void stepDown(int units) throws ControlException {
        pool.stepDown(units);
    }

    @Override
    public void stepUp() throws ControlException {
        pool.stepUp();
    }

    @Override
    public void stepUp(int units) throws ControlException {
        pool.stepUp(units);
    }

    @Override
    public void suspend() throws ControlException {
        controlLatch.semReset();
    }
}
