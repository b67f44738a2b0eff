package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

import java.util.regex.Pattern;

/**
 * Subscriber that hands each event whose signature matches its filter to a service, with the
 * event's fields as the pipeline. The filter is a pattern in which '*' stands for any text. The
 * event queue hands events only to enabled subscribers.
 */
public class BaseSubscriber extends EventSubscriber
{
	private static final long serialVersionUID = 1L;

	private String gFilter;
	private String gService;
	private String gComment;

	public BaseSubscriber(String filter, String service, String comment, boolean enabled)
	{
		gFilter = filter;
		gService = service;
		gComment = comment;
		setSubscriberEnabled(enabled);
	}

	public String getFilter()
	{
		return gFilter;
	}

	public String getService()
	{
		return gService;
	}

	public String getComment()
	{
		return gComment;
	}

	public boolean processEvent(Event event)
	{
		if (gService == null || !(event instanceof BaseEvent))
			return false;
		BaseEvent be = (BaseEvent) event;
		if (!matches(gFilter, be.getSignature()))
			return false;
		try
		{
			IData data = be.getEventData();
			// the service runs as the event handler's user (watt.server.eventHandlerUser)
			BaseService svc = Namespace.getService(NSName.create(gService));
			if (svc == null)
				throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
						UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", gService);
			ServiceManager.rawInvoke(svc, data, true);
			return true;
		}
		catch (Exception e)
		{
			Server.logError(e);
			return false;
		}
	}

	static boolean matches(String filter, String text)
	{
		if (filter == null || filter.length() == 0 || filter.equals("*"))
			return true;
		if (text == null)
			return false;
		StringBuilder re = new StringBuilder();
		String[] parts = filter.split("\\*", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				re.append(".*");
			re.append(Pattern.quote(parts[i]));
		}
		return text.matches(re.toString());
	}
}
