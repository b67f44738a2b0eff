/*
 * Thin delegate over an injected WebServicesFacade, where each method forwards to the facade
 * unchanged. The facade arrives through setter injection, so every call fails with
 * NullPointerException on an instance built without Guice before setWebServicesFacade ran.
 */
package com.wm.app.b2b.server;

import com.google.inject.Inject;
import com.zallador.msc.FeatureUnavailableException;

public class WebServicesModule {

	private WebServicesFacade webServicesFacade;

	/**
	 * Guice calls this after construction; calling it again swaps the facade for all later calls.
	 */
	@Inject
	public void setWebServicesFacade(WebServicesFacade webServicesFacade) {
		this.webServicesFacade = webServicesFacade;
	}

	/**
	 * Must run first: with the WS stack facade, the accessors return null and startListenerManager
	 * fails until init has built the contexts.
	 */
	public void init() throws WebServicesInitException {
		webServicesFacade.init();
	}

	public Object getAxisConfigContext() throws FeatureUnavailableException {
		return webServicesFacade.getAxisConfigContext();
	}

	public Object getClientAxisConfigContext() throws FeatureUnavailableException {
		return webServicesFacade.getClientAxisConfigContext();
	}

	public Object getAxisClientFactory() throws FeatureUnavailableException {
		return webServicesFacade.getAxisClientFactory();
	}

	public void startListenerManager() {
		webServicesFacade.startListenerManager();
	}

	public void stopListenerManager() {
		webServicesFacade.stopListenerManager();
	}

	public void cleanupClientFactory() {
		webServicesFacade.cleanupClientFactory();
	}

	public String getAxisRepoPath() throws FeatureUnavailableException {
		return webServicesFacade.getAxisRepoPath();
	}

	public void initServiceUtils() {
		webServicesFacade.initServiceUtils();
	}

}
