/*
 * Guice module that makes each WebServicesFacade injection resolve to the no-op facade.
 */
package com.wm.app.b2b.server;

import com.google.inject.AbstractModule;

public class NoopWebServicesFacadeInjector extends AbstractModule {

	@Override
	protected void configure() {
		bind(WebServicesFacade.class).to(NoopWebServicesFacade.class);
	}
}
