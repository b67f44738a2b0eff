/*
 * Runs work on another thread under the caller's invoke context. init captures a clone of the
 * current InvokeState and, for HTTP requests, swaps its protocol info for a copy of the property
 * map. run names the thread, installs that state, or else just the session's user, plus the
 * session, then calls the subclass's execute. Subclasses supply execute and getThreadName, and
 * callers launch the work through start.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.Set;

public abstract class AbstractISThread implements Runnable
{
	protected Session session;
	protected InvokeState state;
	protected Exception e;

	protected AbstractISThread()
	{
	}

	public AbstractISThread(Session session)
	{
		init(session);
	}

	protected void init(Session session)
	{
		this.session = session;
		if (InvokeState.getCurrentState() != null)
		{
			// The clone gives the worker its own state object, and the copied protocol info keeps
			// property reads and writes in a private map rather than the live HTTP state.
			state = (InvokeState) InvokeState.getCurrentState().clone();
			ProtocolInfoIf pi = state.getProtocolInfoIf();
			if (pi instanceof HTTPState)
			{
				TmpProtocolInfoIf tmp = new TmpProtocolInfoIf(pi);
				state.setProtocolInfoIf(tmp);
			}
		}
	}

	protected Exception getException()
	{
		return e;
	}

	public void start()
	{
		ThreadManager.runTarget(this);
	}

	public void run()
	{
		Thread myThread = Thread.currentThread();
		String threadName = null;

		if (session != null)
		{
			if (session.getUser() != null)
			{
				threadName = session.getUser().getName();
			}
			else if (session.getSessionID() != null)
			{
				threadName = session.getSessionID();
			}
		}
		try
		{
			// With no session, or one with neither user nor session ID, the name falls back to the
			// current time in milliseconds.
			if(threadName == null)
			{
				threadName = String.valueOf(System.currentTimeMillis());
			}
		}
		catch (Exception e)
		{
			threadName = "ThreadName";
		}
		myThread.setName("IS "+"<"+threadName+"#"+getThreadName()+">");

		// A state captured at creation takes precedence; the session's user alone is installed
		// only when no state was captured.
		if (state != null)
		{
			InvokeState.setCurrentState(state);
		}
		else if ((session != null) && (session.getUser() != null))
		{
			InvokeState.setCurrentUser(session.getUser());
		}

		InvokeState.setCurrentSession(session);

		try
		{
			execute();
		}
		catch (Exception e)
		{
			// Exceptions from execute are not rethrown; they are kept in e, so callers must check
			// getException after the work ends.
			this.e = e;
		}
	}

	protected abstract String getThreadName();
	protected abstract void execute() throws Exception;

	class TmpProtocolInfoIf extends HTTPState
	{
		HashMap<String, Object> data = new HashMap<String, Object>();

		TmpProtocolInfoIf(ProtocolInfoIf state)
		{
			String[] list = state.getProtocolPropertyList();

			// A null property list from the source is treated as empty.
			for (String key : (list != null ? list : new String[0]))
			{
				data.put(key, state.getProtocolProperty(key));
			}
		}

		public Object getProtocolProperty(String key)
		{
			return (data.get(key));
		}

		public String[] getProtocolPropertyList()
		{
			String[] retval = null;
			Set keys = data.keySet();
			int size = keys.size();

			// Gives null, not an empty array, when no properties are held.
			if (size > 0)
			{
				retval = new String[size];

				keys.toArray(retval);
			}
			return (retval);
		}

		public IData getResponseProtocolProperties()
		{
			IData retval = IDataFactory.create();
			IDataCursor cur = retval.getCursor();
			String[] keys = getProtocolPropertyList();

			// the property list is null when no properties are held
			if (keys != null)
			{
				for (String key : keys)
				{
					cur.insertAfter(key, data.get(key));
				}
			}
			cur.destroy();
			return (retval);
		}

		/**
		 * Writes only to the copied map and always reports success.
		 */
		public boolean setProtocolProperty(String key, String value)
		{
			data.put(key, value);
			return (true);
		}
	}
}
