package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;

/**
 * The TimerTask class represents a task running in the timer.  The task 
 * can be scheduled to run for only one execution or it can be scheduled to 
 * execute repeatedly. 
 */
public abstract class TimerTask implements IDmRetrievalTask
{
	// Class Variables
	static boolean debug = false;

    // Instance Variables
    
    /**
     * The state of this task; 0 until it is cancelled, then 1.
     */
    int state = 0;
        
    /**
     * This object represents the task that will be run locally.
     */
    Runnable command;
    
    /**
     * The time this task is scheduled to execute next. 
     */
    long execTime;
    
    /**
     * The flag indicates whether this task has work in hand.  If a task
     * has work in hand, this task is not allowed to be cancelled.
     */
    boolean hasWorkNow = false;
    
    // Methods

    /**
     * Returns the scheduled execution time of this TimerTask.
     */
    public synchronized long getExecTime() {
        return execTime;
    }

	
    /**
     * Set the next execution time of this TimerTask.
     */	
    public synchronized void setExecTime(long nextTime) {
		execTime = nextTime;
    }


    /**
     * Returns the state of this TimerTask
     */	
    public synchronized int getState() {
        return state;
    }


    /**
     * Set the state of this TimerTask
     */	
    public synchronized void setState(int newState) {
        state = newState;
    }


	/**
     * Returns whether this TimerTask has work in hand
     */	
    public synchronized boolean hasWorkNow() {
        return hasWorkNow;
    }


    /**
     * Set whether this TimerTask has work in hand
     */	
    public synchronized void setHasWorkNow(boolean flag) {
        hasWorkNow = flag;
    }


    /**
     * Orders tasks by execTime, earliest first; equal times compare as 0. Casts without checking,
     * so a non-TimerTask argument throws ClassCastException.
     */
    public int compareTo(Object o) {
        long otherExecTime = ((TimerTask)o).execTime;
        int ret = 0; if (execTime < otherExecTime)	ret = -1;
					 if (execTime > otherExecTime)	ret = 1;
        if(debug==true)System.out.println("TimerTask.compareTo: this: " + execTime + " other: " + otherExecTime + " ret: " + ret);
        return ret;
    }


    /**
     * Cancels this timer task.  A task that has work in hand or is no
     * longer in its initial state can not be cancelled.
     */
    public synchronized boolean cancel() {

    	// A task with work in hand is never cancelled, whatever its state.
    	if (hasWorkNow) {
			return false;
		}
		
		// Only the first cancel of a task in state 0 succeeds; later calls return false.
		if (state == 0) {
			state = 1;
			return true;
		}
		return false;
    }

	
	/**
		The client ID; always null for timer tasks.
	 */
	public String getClientId() {
		return null;
	}
	
}
