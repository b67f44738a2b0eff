/*
 * Guice module that binds WebServicesFacade to WSStackWebServicesFacade, so injection points
 * asking for the facade receive that implementation.
 */
package com.wm.app.b2b.server;

import com.google.inject.AbstractModule;

public class WSStackWebServicesFacadeInjector extends AbstractModule {

	@Override
	protected void configure() {
		bind(WebServicesFacade.class).to(WSStackWebServicesFacade.class);
	}
}
