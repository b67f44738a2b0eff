package com.wm.app.b2b.server.event;

import com.wm.util.pool.ThreadPool;

/**
 * The event manager's thread pool, on which asynchronous queues deliver their events.
 */
public class EMThreadPool extends ThreadPool
{
	public EMThreadPool(int min, int max)
	{
		super(min, max, "EventManager");
	}
}
