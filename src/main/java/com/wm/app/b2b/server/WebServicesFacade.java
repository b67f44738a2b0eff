/*
 * Contract for the web services layer: one init step that builds the server and client
 * configuration contexts, accessors that hand them out as plain Object, and listener start, stop
 * and client cleanup.
 */
package com.wm.app.b2b.server;

import com.zallador.msc.FeatureUnavailableException;

public interface WebServicesFacade {

    void init() throws WebServicesInitException;

    Object getAxisConfigContext() throws FeatureUnavailableException;

    Object getClientAxisConfigContext() throws FeatureUnavailableException;

    Object getAxisClientFactory() throws FeatureUnavailableException;

    void startListenerManager();

    void stopListenerManager();

    void cleanupClientFactory();

    String getAxisRepoPath() throws FeatureUnavailableException;

    void initServiceUtils();

}
