package com.wm.app.b2b.server.event;

import com.wm.util.event.EventQueue;

/**
 * Queue of one event type that hands every event to its subscribers on the sender's thread.
 */
public class BaseEventQueue extends EventQueue
{
	private static final long serialVersionUID = 1L;

	public BaseEventQueue()
	{
		super();
	}
}
