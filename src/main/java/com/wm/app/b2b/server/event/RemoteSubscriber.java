package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

/**
 * Subscriber for a client that waits over its link for one event: the client's thread blocks in
 * waitForEvent until the event comes, is then answered with the event's fields, or is let go
 * without an answer by unBlockFromWait.
 */
public class RemoteSubscriber extends EventSubscriber
{
	private static final long serialVersionUID = 1L;

	private final String eventName;
	private final transient ILink link;
	private final transient WmMessage request;
	private Event received;
	private boolean released;

	public RemoteSubscriber(String eventName, ILink link, WmMessage request, boolean enabled)
	{
		this.eventName = eventName;
		this.link = link;
		this.request = request;
		setSubscriberEnabled(enabled);
	}

	public String getEventName()
	{
		return eventName;
	}

	public synchronized boolean processEvent(Event event)
	{
		if (released || received != null)
			return false;
		received = event;
		notifyAll();
		return true;
	}

	/**
	 * Blocks until an event of the given class comes or the wait is cancelled, then answers the
	 * request with the event's fields (an answer with the event's class name alone when the event
	 * has no fields).
	 */
	public void waitForEvent(String eventClass) throws InterruptedException
	{
		Event event;
		synchronized (this)
		{
			while (received == null && !released)
				wait();
			event = received;
		}
		if (event == null)
			return;
		IData out = (event instanceof BaseEvent) ? ((BaseEvent) event).getEventData() : null;
		if (out == null)
			out = IDataFactory.create(new Object[][] { { "EVENT_NAME", eventName }, { "eventClass", eventClass } });
		try
		{
			link.send(WmMessage.createCorelatedMessage(request, out));
		}
		catch (Exception e)
		{
			// the client is gone; nothing is left to answer
		}
	}

	public synchronized void unBlockFromWait()
	{
		released = true;
		notifyAll();
	}
}
