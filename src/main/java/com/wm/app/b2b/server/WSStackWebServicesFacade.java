package com.wm.app.b2b.server;

import com.google.inject.Singleton;
import com.zallador.wsstack.client.api.AbstractClientFactory;
import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.zallador.wsstack.deployer.impl.policy.PolicyRepoFactory;
import com.wm.app.b2b.server.auth.saml.ServiceUtils;
import com.wm.app.b2b.server.wss.ISAxisThreadPool;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandler;
import com.wm.app.b2b.server.wss.mtomstreaming.MTOMCachedFilesManager;
import com.wm.app.b2b.server.wss.policy.ISWSSPolicyRepoListener;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;

import java.io.File;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

/**
 * One instance is shared by the injector, so the contexts and listener manager are process-wide.
 */
@Singleton
public class WSStackWebServicesFacade implements WebServicesFacade {

	private Resources gResources;

	private ConfigurationContext configContext;
	private ConfigurationContext clientConfigContext;
	private org.apache.axis2.engine.ListenerManager listenerManager;
	private AbstractClientFactory clientFactory;

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#init()
	 */
	@Override
	public void init() throws WebServicesInitException {
		// Must run first: getAxisRepoPath reads gResources, which this sets.
		initDirectories();

		try {
			String wssConfig = getAxisRepoPath();
			configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(wssConfig, null);

			// Register the IS role player and the attachments lifecycle manager
			configContext.getAxisConfiguration().addParameter("rolePlayer", new GlobalServiceHandler.ISHandlerRolePlayer());
			configContext.getAxisConfiguration().addParameter("attachmentsLifecycleManager", MTOMCachedFilesManager.current());

			// The server context is published before the listener manager and thread pool are set
			// up.
			DeployerConfigurationContext.setConfigurationContext(configContext);

			// get the listener manager already set on the configuration context
			listenerManager = configContext.getListenerManager();

			// A listener manager is created only when none is attached to the loaded
			// configuration.
			if (listenerManager == null) {
				// create the listener manager
				listenerManager = new org.apache.axis2.engine.ListenerManager();
				listenerManager.init(configContext);
			}

			// tell configuration context to use IS thread pool.
			configContext.setThreadPool(new ISAxisThreadPool());

			WSStackUtils.updateMTOMStreamingConfiguration(configContext);

			// create the client factory
			clientFactory = AbstractClientFactory.getFactoryWithRepo(wssConfig);
			// set this to allow for client service re-use
			clientFactory.getProperties().put("reuse.config.context", true);
			// set this to cache services on the client side
			clientFactory.getProperties().put("cache.client.side.services", true);
			//set this to manage cached files for client side services
			clientFactory.getProperties().put("attachmentsLifecycleManager", MTOMCachedFilesManager.current());

			clientConfigContext = clientFactory.getDefaultConfigurationContext();
			// Client calls share the server thread pool set just above, so this must come after
			// that assignment.
			clientConfigContext.setThreadPool(configContext.getThreadPool());

			WSStackUtils.updateMTOMStreamingConfiguration(clientConfigContext);

			ISReliableMessagingHelper.updateReliableMessagingConfiguration();

			// Add webMethods WSS Policy listeners.
			PolicyRepoFactory.newInstance().getPolicyRepository().addRepositoryListener(new ISWSSPolicyRepoListener());

			PolicyManagerFactory.newInstance().getPolicyManager();

			// Initialize web services deployment
			WSStackDeploymentUtils.init();
		} catch (Exception e) {
			// Any failure is wrapped; fields set before it stay assigned.
			throw new WebServicesInitException(e);
		}

	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#getAxisConfigContext()
	 */
	@Override
	public Object getAxisConfigContext() {
		return configContext;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#getClientAxisConfigContext()
	 */
	@Override
	public Object getClientAxisConfigContext() {
		return clientConfigContext;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#getAxisClientFactory()
	 */
	@Override
	public Object getAxisClientFactory() {
		return clientFactory;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#startListenerManager()
	 */
	@Override
	public void startListenerManager() {
		// Needs a successful init; after stopListenerManager the field is null and this throws.
		listenerManager.start();
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#stopListenerManager()
	 */
	@Override
	public void stopListenerManager() {
		// Each step of the shutdown is attempted in order; an error stops the rest and is
		// swallowed.
		try {
			listenerManager.stop();
			listenerManager.getConfigctx().cleanupContexts();
			listenerManager.getConfigctx().terminate();
			listenerManager.destroy();
		} catch (Throwable te) {
			return;
		} finally {
			// Cleared even on failure, so a second stop throws inside the try and is swallowed.
			listenerManager = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#cleanupClientFactory()
	 */
	@Override
	public void cleanupClientFactory() {
		try {
			if (clientFactory != null) {
				clientFactory.cleanup();
			}
		} catch (Throwable t) {
			// Errors during cleanup are swallowed.
			return;
		}
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#getAxisRepoPath()
	 */
	@Override
	public String getAxisRepoPath() {
		String configRoot = getConfDir().getAbsolutePath();

		// set up to use the WSS stack configs
		return configRoot + File.separator + "wss";
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.WebServicesFacade#initServiceUtils()
	 */
	@Override
	public void initServiceUtils() {
		ServiceUtils.init();
	}
	
	private void initDirectories() {
		// Defaults to the working directory when the property is unset.
		String homeDir = System.getProperty("watt.server.homeDir", ".");
		gResources = new Resources(homeDir, true);
	}

	private File getConfDir() {
		return gResources.getConfigDir();
	}

}
