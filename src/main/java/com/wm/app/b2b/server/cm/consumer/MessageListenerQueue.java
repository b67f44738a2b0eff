package com.wm.app.b2b.server.cm.consumer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MessageListenerQueue is not synchronized, but a concurrent queue.
 * @param <E>
 */
public class MessageListenerQueue<E> {
	private LinkedBlockingQueue<E> _queue;
	
	/**
	 * Constructor
	 * @param capacity the capacity of the queue
	 */
	public MessageListenerQueue( int capacity )
	{
		_queue = new LinkedBlockingQueue<E>( capacity );
	}
	
    /**
     * Poll returns the first element of the queue and removes it.
     * Poll will block for 2 seconds waiting to receive a message.
     * If a element is not found within the 2 second timeout,
     * null will be returned.
     * @return the first element, or null if none arrived in time.
     */
	public E poll()
	{
		// An interrupt is swallowed and treated like a timeout, so the caller gets null and the
		// thread's interrupt flag is cleared.
		try { return _queue.poll( 2, TimeUnit.SECONDS ); } catch ( InterruptedException e ) { }
		return null;
	}

    /**
     * Add an element to the queue.
     * @param data the object to be added.
     * @throws InterruptedException 
     */
	public void put( E data ) throws InterruptedException
	{
		// This blocks while the queue is at the capacity given to the constructor.
		_queue.put( data );
	}

    /**
	 * Returns the size of the queue.
	 *
	 * @return the size of the queue.
	 */
	public int size()
	{
		return _queue.size();
	}

	/**
	 * Clear the queue, removing all elements.
	 */
	public void clear()
	{
		_queue.clear();
	}

}
