/*
 * Reads the reliable messaging settings and applies them to the Axis2 server and client
 * configuration contexts, to individual deployed bindings, and to the Sandesha2 storage managers.
 * updateReliableMessagingConfiguration runs one pass per context: it updates the shared global
 * policy bean, swaps the storage manager if the configured storage type differs from the one in
 * use, and sets the housekeeping interval. updateRMProperties works per port instead, building a
 * fresh bean from each endpoint alias's settings and attaching it to that port's binding. Failures
 * in these paths are logged and swallowed rather than thrown, except in the storage shutdown path.
 */
package com.wm.app.b2b.server.wss.rm;

import com.zallador.wsstack.deployer.api.IDynamicBinding;
import com.zallador.wsstack.deployer.api.IDynamicPort;
import com.zallador.wsstack.deployer.api.IDynamicService;
import com.zallador.wsstack.deployer.impl.DynamicBinding;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.wss.rm.storage.StorageManagerFactory;
import com.wm.app.b2b.server.wss.rm.storage.db.PersistentStorageManager;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.JournalLogger;

import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.policy.SandeshaPolicyBean;
import org.apache.sandesha2.storage.StorageManager;
import org.apache.sandesha2.storage.inmemory.InMemoryStorageManager;
import org.apache.sandesha2.util.SandeshaUtil;

/**
 * Helper class containing service deployment or Reliable Messaging operation helper methods.
 *  
 */
public class ISReliableMessagingHelper {
	
	/**
	 * Name of the Sandesha housekeeping interval property
	 */
	public static final String SANDESHA_HOUSEKEEPING_INTERVAL_PARAMETER = "sandeshaHouseKeepingInterval";

	/**
	 * Context property key under which a replacement storage manager is stored when the storage
	 * type changes.
	 */
	public static final String STORAGE_MANAGER_INSTANCE = "storageManagerInstance";
	/**
	 * Updates configuration context and client configuration context
	 * with Reliable Messaging configuration specified at Execution Parameters and Server configuration
	 */
	public static void updateReliableMessagingConfiguration() {
		// The server and client contexts are updated separately, so each gets its own storage
		// manager instance from the factory.
		WebServicesModule wsModule = (WebServicesModule) Server.getWebServicesInjector().getInstance(WebServicesModule.class);
		ConfigurationContext serverConfigContext = (ConfigurationContext)wsModule.getAxisConfigContext();
		ConfigurationContext clientSideAxisConfigContext = (ConfigurationContext) wsModule.getClientAxisConfigContext();

		ReliableMessagingConfiguration rmConfig = ReliableMessagingConfigManager.getInstance()
				.getReliableMessagingConfiguration();
		// Passes true as the server-side flag for the server context and false for the client
		// context.
		updateSandeshaConfiguration(serverConfigContext, rmConfig, true);
		updateSandeshaConfiguration(clientSideAxisConfigContext, rmConfig, false);
	}

	private static void updateSandeshaConfiguration(ConfigurationContext configContext, ReliableMessagingConfiguration rmConfig, boolean isServerSide) {
		AxisConfiguration axisConfiguration = configContext.getAxisConfiguration();
		try {
			// A context without an AxisConfiguration is left untouched.
			if (axisConfiguration != null){
					// Update the global Sandesha2 policy bean
					Parameter sandeshaPropBeanParameter = axisConfiguration.getParameter("Sandesha2PropertyBean");
					// If the context has no "Sandesha2PropertyBean" parameter, this dereference
					// throws. The catch below then logs the error, and the storage swap and
					// housekeeping update are skipped.
					SandeshaPolicyBean sandeshaPolicyBean = (SandeshaPolicyBean)sandeshaPropBeanParameter.getValue();
					// True selects the global update, which also copies timeouts and in-order
					// delivery into the shared bean.
					updateSandeshaPolicyBean(sandeshaPolicyBean, rmConfig, true);
					
					StorageManager currentStorageManager = SandeshaUtil.getSandeshaStorageManager(configContext, axisConfiguration);
					// The factory returns a new manager on each call.
					StorageManager storageManager = StorageManagerFactory.getInstance(rmConfig.getStorageType(), configContext, isServerSide);
					// The manager is replaced only when its class does not match the configured
					// type. If it already matches, it is kept as is.
					if(rmConfig.getStorageType() == ReliableMessagingConfiguration.STORAGE_TYPE.DATABASE && !(currentStorageManager instanceof PersistentStorageManager)) {
						//replace existing storeManager in axis configuration with persistent storeManager
						currentStorageManager.shutdown();
						configContext.setProperty(STORAGE_MANAGER_INSTANCE, storageManager);
						// Only the database branch calls initStorage.
						storageManager.initStorage(null);
					} else if(rmConfig.getStorageType() == ReliableMessagingConfiguration.STORAGE_TYPE.NONPERSISTENT && !(currentStorageManager instanceof InMemoryStorageManager)) {
						//replace existing storeManager in axis configuration with InMemoryStorageManager
						currentStorageManager.shutdown();
						// This branch asks the factory for another in-memory manager rather than
						// reusing storageManager, and it does not call initStorage.
						configContext.setProperty(STORAGE_MANAGER_INSTANCE, StorageManagerFactory.getInstance(rmConfig.getStorageType(), configContext, isServerSide));
					}
					//update Server configuration to change housekeeping interval
					axisConfiguration.addParameter(new Parameter(SANDESHA_HOUSEKEEPING_INTERVAL_PARAMETER, String.valueOf(rmConfig.getHouseKeepingInterval() * 1000)));
			}
		} catch(Exception e) {
			// Any exception, including the null case above, is logged and not rethrown.
			JournalLogger.logError(9998, 88, e);
		}
	}
	
	/**
	 * Method used to check whether operation is Reliable Messaging specific
	 * @param messageContext
	 * @return true if sandesha2 is engaged and the SOAP action is a WS-RM action
	 */
	public static boolean isReliableMessagingOpertaion(MessageContext messageContext) {
	    String action = messageContext.getSoapAction();
		// Both tests must pass: the sandesha2 module must be engaged, and the SOAP action must
		// start with the WS-ReliableMessaging 200702 namespace. A null action returns false.
		return messageContext.isEngaged("sandesha2") && action != null && action.startsWith("http://docs.oasis-open.org/ws-rx/wsrm/200702");
	}
	 
	/**
	 * Nothing happens unless both arguments are non-null and the service has sandesha2 engaged.
	 */
	public static void updateRMProperties(NSWSDescriptor wsd, IDynamicService service) {
		if (wsd != null && service != null && service.isEngaged("sandesha2")) {
			List<IDynamicPort> ports = service.getPorts();
			if (ports != null && !ports.isEmpty()) {
				for (IDynamicPort onePort : ports) {
					IDynamicBinding binding = onePort.getBinding();
					// The binder is looked up by port name. Ports without a binding or a binder
					// are skipped.
					WSBinder binderByPort = wsd.getBinderByPort(onePort.getName());
					if (binding != null && binderByPort != null) {
						String portAlias = binderByPort.getPortAliasOrDefault(wsd);
						WSEndpoint endPointAlias = null;
						try {
							// Outbound descriptors resolve a consumer endpoint alias; inbound ones
							// resolve a provider alias. The transport type is upper-cased to match
							// the enum constant name, so "http" becomes HTTP.
							if (wsd.isInbound() == false) {
								endPointAlias = WSEndpointManagerFacade.getConsumerEndpoint(portAlias,
										WSEndpoint.TransportInfo.TransportType.valueOf(binderByPort.getTransportType().toUpperCase()));												
							} else {
								endPointAlias = WSEndpointManagerFacade.getProviderEndpoint(portAlias,
										WSEndpoint.TransportInfo.TransportType.valueOf(binderByPort.getTransportType().toUpperCase()));												
							}
						} catch (Exception e) {
							// An unknown transport name makes valueOf throw. The error is logged
							// here, endPointAlias stays null, and the port is skipped.
							JournalLogger.logError(9998, 88, e);
						}

						if (endPointAlias != null) {
							ReliableMessagingConfiguration rmConfig = endPointAlias.getReliableMessagingConfiguration();
							// A binding gets its own bean only when its endpoint alias has RM
							// configuration and it is enabled.
							if (rmConfig != null && rmConfig.isEnabled()) {
								SandeshaPolicyBean sandeshaPolicyBean = new SandeshaPolicyBean();
								// False selects the per-binding update, which sets only the
								// retransmission and acknowledgement fields.
								updateSandeshaPolicyBean(sandeshaPolicyBean, rmConfig, false);
								// The cast requires the binding to be a DynamicBinding.
								setPolicyBean(((DynamicBinding) binding).getAxisBinding(), sandeshaPolicyBean);
							}
						}
					}
				}
			}
		}
	}
	
	private static void updateSandeshaPolicyBean(SandeshaPolicyBean sandeshaPolicyBean, ReliableMessagingConfiguration rmConfig, boolean isGlobal) {
		// Only the global update sets the inactivity timeout, the sequence removal timeout and
		// in-order delivery.
		if(isGlobal) {
			sandeshaPolicyBean.setInactivityTimeoutMeasure(rmConfig.getInactivityTimeoutMeasure());
			sandeshaPolicyBean.setInactiveTimeoutValue(rmConfig.getInactivityTimeout());
			sandeshaPolicyBean.setInactiveTimeoutInterval(rmConfig.getInactivityTimeout(),  rmConfig.getInactivityTimeoutMeasure());
			sandeshaPolicyBean.setSequenceRemovalTimeoutInterval(rmConfig.getSequenceRemovalTimeout(), rmConfig.getSequenceRemovalTimeoutMeasure());
			sandeshaPolicyBean.setSequenceRemovalTimeoutMeasure(rmConfig.getSequenceRemovalTimeoutMeasure());
			sandeshaPolicyBean.setInOrder(rmConfig.getInvokeInOrder());
		}
		// These four settings are written in both the global and the per-binding case.
		sandeshaPolicyBean.setRetransmissionInterval(rmConfig.getRetransmissionInterval());
		sandeshaPolicyBean.setAcknowledgementInterval(rmConfig.getAcknowledgementInterval());
		sandeshaPolicyBean.setExponentialBackoff(rmConfig.getExponentialBackoff());
		sandeshaPolicyBean.setMaximumRetransmissionCount(rmConfig.getMaximumRetransmissionCount());
		// MakeConnection is always turned off, whatever the configuration says.
		sandeshaPolicyBean.setEnableMakeConnection(false);
	}

	private static void setPolicyBean(AxisBinding axisBinding, SandeshaPolicyBean policyBean) {
		Parameter parameter;
		try {
			SandeshaPolicyBean parent = null;
			// An existing bean on the binding becomes the parent of the new one before the new one
			// is added under the same parameter name.
			Parameter currentParam = axisBinding.getParameter("Sandesha2PropertyBean");
			if (currentParam != null) {
				parent = (SandeshaPolicyBean) currentParam.getValue();
				policyBean.setParent(parent);
			}
			parameter = new Parameter();
			parameter.setName("Sandesha2PropertyBean");
			parameter.setValue(policyBean);
			axisBinding.addParameter(parameter);
		} catch (AxisFault e) {
			// An AxisFault from adding the parameter is logged, and the binding keeps whatever it
			// had before.
			JournalLogger.logError(9998, 88, e);
		}
	}

	/**
	 * The server context is shut down first. If its shutdown throws, the client context's manager
	 * is not reached and the exception goes to the caller.
	 */
	public static void shutdownStorageManagers() throws SandeshaException {
		WebServicesModule wsModule = (WebServicesModule) Server.getWebServicesInjector().getInstance(WebServicesModule.class);
		ConfigurationContext serverConfigContext = (ConfigurationContext) wsModule.getAxisConfigContext();
		ConfigurationContext clientSideAxisConfigContext = (ConfigurationContext) wsModule.getClientAxisConfigContext();
		shutdownStorageManager(serverConfigContext);
		shutdownStorageManager(clientSideAxisConfigContext);
	}

	private static void shutdownStorageManager(ConfigurationContext configContext) throws SandeshaException {
		AxisConfiguration axisConfiguration = configContext.getAxisConfiguration();
		// The manager is looked up fresh, so a manager swapped in by updateSandeshaConfiguration
		// is the one shut down.
		StorageManager currentStorageManager = SandeshaUtil.getSandeshaStorageManager(configContext, axisConfiguration);
		currentStorageManager.shutdown();
	}
}
