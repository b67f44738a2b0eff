package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;
import com.wm.util.pool.ThreadPool;

/**
 * Queue of one event type that hands its events to the subscribers on a thread of the event
 * manager's pool, so the sender does not wait for them. Before the pool is set up the events are
 * delivered on the sender's thread.
 */
public class AsyncEventQueue extends BaseEventQueue
{
	private static final long serialVersionUID = 1L;

	public AsyncEventQueue()
	{
		super();
	}

	public void sendEvent(final Event event)
	{
		ThreadPool pool = EventManager.getEventThreadPool();
		if (pool == null)
		{
			super.sendEvent(event);
			return;
		}
		pool.getThread().runTarget(new Runnable()
		{
			public void run()
			{
				AsyncEventQueue.super.sendEvent(event);
			}
		});
	}
}
