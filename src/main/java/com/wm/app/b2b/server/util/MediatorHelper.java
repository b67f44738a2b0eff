package com.wm.app.b2b.server.util;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.util.Config;

import java.net.URL;
import java.util.StringTokenizer;

/**
 * Helper class for Mediator-specific functions.
 *
 */
public class MediatorHelper
{

	private static String [] mediatorDirectives;
	private static String [] mediatorRESTDirectives;

	/**
	 * Indicates whether or not authentication and authorization should be skipped.
	 *
	 * @return Configured value of watt.server.auth.skipForMediator property.
	 */
	public static final boolean isSkipAuth()
	{
		return Config.getBooleanProperty(false,  "watt.server.auth.skipForMediator");
	}

	/**
	 * Indicates whether or not the URL has a Mediator directive.
	 *
	 * @param url The client request URL.
	 * @return <b>true</b> if the URL requests a Mediator service, <b>false</b> otherwise.
	 */
	public static final boolean isMediatorDirective(String url)
	{
		// Unlike the cached directive lists, this reads the property on every call and has a
		// different default, including gateway.
		String directives = Config.getProperty("ws,mediator,gateway", "watt.server.mediator.directives");
		StringTokenizer tokenizer = new StringTokenizer(directives, ",");

		String dirurl = url;
		URL u = null;
		try
		{
			// A value that is not an absolute URL is used as a path as is.
			u = new URL(url);
		}
		catch (Exception e)
		{
		}
		if (u != null) dirurl = u.getPath();

		if (dirurl.startsWith("/"))
		{
			dirurl = dirurl.substring(1);
		}

		// Only the first path segment is compared, and it must match a directive exactly, so
		// "/ws/x" matches "ws" but "/wsx" does not.
		int slash = dirurl.indexOf("/");

		String directive = dirurl;
		if (slash > -1)
		{
			directive = dirurl.substring(0, slash);
		}

		while (tokenizer.hasMoreTokens())
		{
			String dir = tokenizer.nextToken();
			if (dir.equals(directive))
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Indicates whether or not the url path points to a Mediator SOAP or REST endpoint
	 *
	 * @param urlPath url path
	 * @return true or false
	 */
	public static final boolean isMediatorRequest(String urlPath) {
		
		boolean mediatorReq = false;
		
		// REST directives are checked first; a match there makes the request a mediator request
		// without any namespace lookup.
		String[] RESTdirs = getMediatorRESTDirectives();
		if (usesDirective(urlPath, RESTdirs)) {
			mediatorReq = true;
		}
		else {
			String[] dirs = getMediatorDirectives();
			if (usesDirective(urlPath, dirs)) {
				// for SOAP we could be calling a WSD service that is under the
				// ws directive
				WSDServiceName wsdSvcName = new WSDServiceName(urlPath);
				// A SOAP path is a mediator request only when no web service descriptor of that
				// name is registered.
				if (Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName()) == null) {
					mediatorReq = true;
				}
			}
		}
		
		return mediatorReq;
	}
	
	/**
	 * get mediator directives
	 * 
	 * @return mediator directives from the system property
	 */
	private static final String [] getMediatorDirectives()
	{
		// The value is read once and cached for the life of the class; later property changes are
		// ignored. Unsynchronised, so concurrent first calls may each compute it, with the same
		// result.
		if(mediatorDirectives == null)
		{
			String directives = System.getProperty("watt.server.mediator.directives", "ws,mediator");
			mediatorDirectives = directives.split(",");
		}
		return mediatorDirectives;
	}
	
	/**
	 * get mediator REST directives
	 * 
	 * @return mediator REST directives specified in the system property
	 */
	private static final String [] getMediatorRESTDirectives()
	{
		if(mediatorRESTDirectives == null)
		{
			String directives = System.getProperty("pg.mediator.directive", "mediator");
			mediatorRESTDirectives = directives.split(",");
		}
		return mediatorRESTDirectives;
	}
	
	/**
	 * Determines if the URL path uses one of the directives specified
	 * 
	 * @param urlPath provided url path
	 * @param directives specified directives list
	 * @return true if the path starts with one of the directives
	 */
	private static final boolean usesDirective(String urlPath, String[] directives) {
		boolean hasDirective = false;
		
		if (urlPath.startsWith("/")) {
			urlPath = urlPath.substring(1);
		}
		
		for(String directive : directives) {
			// This is a plain prefix test, so directive "ws" also matches "wsfoo/x".
			if(urlPath.startsWith(directive)) {
				hasDirective = true;
				break;
			}
		}
		return hasDirective;
	}
}
