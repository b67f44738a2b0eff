/*
 * A do-nothing web services facade: lifecycle methods are empty, and each accessor calls
 * Features.verifyAvailable for WebServices before returning null.
 */
package com.wm.app.b2b.server;

import com.google.inject.Singleton;
import com.zallador.msc.FeatureUnavailableException;
import com.zallador.msc.Features;

/**
 * Guice shares one instance of this class per injector.
 */
@Singleton
public class NoopWebServicesFacade implements WebServicesFacade {

	@Override
	public void init() throws WebServicesInitException {
	}

	@Override
	public Object getAxisConfigContext() throws FeatureUnavailableException {
		// Throws FeatureUnavailableException when the feature is absent; when it is present the
		// caller still gets null.
		Features.verifyAvailable("WebServices");
		return null;
	}

	@Override
	public Object getClientAxisConfigContext() throws FeatureUnavailableException {
		Features.verifyAvailable("WebServices");
		return null;
	}

	@Override
	public Object getAxisClientFactory() throws FeatureUnavailableException {
		Features.verifyAvailable("WebServices");
		return null;
	}

	@Override
	public void startListenerManager() {

	}

	@Override
	public void stopListenerManager() {

	}

	@Override
	public void cleanupClientFactory() {

	}

	@Override
	public String getAxisRepoPath() throws FeatureUnavailableException {
		Features.verifyAvailable("WebServices");
		return null;
	}

	@Override
	public void initServiceUtils() {

	}

}
