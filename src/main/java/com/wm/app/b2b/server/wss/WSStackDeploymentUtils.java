/*
 * Deploys and removes web service descriptors in the Axis2-based services stack, and answers
 * simple queries about what the stack holds. deployWSDToAxis first undeploys any earlier
 * registration. It then registers a dynamic service built from the descriptor's WSDL. For outbound
 * descriptors it also registers client-side services from the cached WSDL definition. Policies are
 * attached per binding, per operation message or per fault, and undeploy detaches them again. The
 * static deployer factory and policy manager are shared by every method, so init must run before
 * any deploy, undeploy or addressing call.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.client.api.AbstractClientFactory;
import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.api.DynamicDeployerFactory;
import com.zallador.wsstack.deployer.api.IDynamicBinding;
import com.zallador.wsstack.deployer.api.IDynamicBindingMessage;
import com.zallador.wsstack.deployer.api.IDynamicBindingOperation;
import com.zallador.wsstack.deployer.api.IDynamicDeployer;
import com.zallador.wsstack.deployer.api.IDynamicPort;
import com.zallador.wsstack.deployer.api.IDynamicService;
import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;
import com.zallador.wsstack.deployer.api.policy.IWSPolicyManager;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.impl.DynamicBindingOperation;
import com.zallador.wsstack.deployer.impl.DynamicService;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.wss.auth.AuthorizationModule;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandlerModule;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.websvc.WSPolicyAttachment;
import com.wm.lang.wsdl.ISImportsResolver;
import com.wm.lang.wsdl.JavaxWSDLUtils;
import com.wm.lang.wsdl.WSDLSource;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.util.JournalLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.wsdl.WSDLUtil;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.xml.sax.InputSource;

/**
 * Static utility methods that simplify interaction between Java Web Services
 * Stack and IS SOAP framework.
 *
 */
public class WSStackDeploymentUtils {
	
	public static final String IS_ADAPTER_KEY = "com.wm.app.b2b.server.axis2.ISAdapter";
	/**
	 * One receiver instance is shared by every service this class registers, for all three message
	 * exchange patterns.
	 */
	private static final ISDynamicMessageReceiver messageReceiver = new ISDynamicMessageReceiver();
	/**
	 * Null until init succeeds; deploy and undeploy paths dereference it without a check.
	 */
	private static DynamicDeployerFactory dynamicDeployerFactory = null;
	/**
	 * Shared by attach, detach and addressing lookups; null until init succeeds.
	 */
	private static IWSPolicyManager policyManager = null;
	/**
	 * Set even when factory creation throws, so the body runs at most once and a failure is not
	 * retried.
	 */
	private static boolean init = false;
	
	/**
	 * Initialize static members. If initialization fails here then the failing log
	 * entry will bring attention to the problem on the server startup process.
	 */
	public static void init() {
		if (!init) {
			try {
				dynamicDeployerFactory = DynamicDeployerFactory.newInstance();
				policyManager = PolicyManagerFactory.newInstance().getPolicyManager();
			} catch (Exception e) {
				JournalLogger.logError(9998, 88, e.getLocalizedMessage());
			}
			init = true;
		}
	}
	
	/**
	 * Should the WSDInfo be registered (deployed) with Axis2.
	 * @param wsd the wsd
	 * @return true if wsd should be registered
	 */
	public static boolean shouldRegisterWithAxis(NSWSDescriptor wsd) {
		// A null descriptor is never registered; otherwise only descriptors outside compatibility
		// mode are.
		return (wsd == null) ? false : !wsd.isCompatibilityModeEnabled();
	}
	
	/**
	 * An outbound descriptor gets its own dynamic service only when addressing is engaged and its
	 * version is 9.0 or later. This lets it receive asynchronous responses.
	 */
	private static boolean shouldRegisterAsResponseProcessorWithAxis(NSWSDescriptor wsd) {
		return (shouldRegisterWithAxis(wsd)
				&& (!wsd.isInbound() && wsd.isAddressingEngaged() && wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0)));
	}
	
	/**
	 * Deploy the specified WSD to Axis2.
	 *
	 * @param wsd the wsd
	 * @throws ServiceException
	 */
	public static void deployWSDToAxis(NSWSDescriptor wsd) throws ServiceException {
		// The deployer configuration context for this descriptor is set for the whole operation
		// and cleared in finally, so later callers do not inherit it.
		try {
			DeployerConfigurationContext.setCurrentConfigurationContext(WSStackUtils.getConfigurationContext(wsd));
			// Undeploying first makes a redeploy replace the old registration instead of colliding
			// with it.
			try {
				// undeploy the Client/Server side service
				undeployWSDFromAxis_internal(wsd);
			} catch (Exception e) {
				// ignore - service might not be deployed yet
			}
			// Inbound descriptors, and outbound ones that qualify as response processors, get a
			// dynamic service. Every registered outbound descriptor also gets its cached
			// client-side services.
			if (shouldRegisterWithAxis(wsd)) {
                if (wsd.isInbound() || shouldRegisterAsResponseProcessorWithAxis(wsd))
                    registerWSDWithAxis(wsd);
				
				if (!wsd.isInbound())
					registerCachedServiceWithAxis(wsd);
			}
		} finally {
			DeployerConfigurationContext.setCurrentConfigurationContext(null);
		}
	}
	
	/**
	 * Register the specified WSD with Axis2.
	 * 
	 * @param wsd
	 * @throws ServiceException
	 */
	private static void registerWSDWithAxis(NSWSDescriptor wsd) throws ServiceException {
		// Outbound failures are only logged as a warning and do not stop deployment. Inbound
		// failures are rethrown as a ServiceException naming the descriptor.
		try {
			// Runs before the WSDL is serialized, because it rewrites JMS port addresses on the
			// binders.
			updateJMSProperties(wsd);
			WSDServiceName wsdsn = new WSDServiceName(wsd, false);
			IDynamicService service = null;
			try {
				service = createDynamicService(wsd, wsdsn);
				// These parameters are set before deployment so the deployer sees them when it
				// builds the Axis service.
				service.addParameter("useOriginalwsdl", String.valueOf(true));
				service.addParameter("modifyUserWSDLPortAddress", String.valueOf(false));
				service.addParameter("enableMTOM",wsd.isAttachmentEnabled());
 			service.addParameter("enableRequiredPartsValidation",String.valueOf(true));
				service.addParameter("filterLoginCredentials", wsd.isFilterLoginCredentials());
				service.addMessageReceiver("http://www.w3.org/ns/wsdl/in-out", messageReceiver);
				service.addMessageReceiver("http://www.w3.org/ns/wsdl/in-only", messageReceiver);
				service.addMessageReceiver("http://www.w3.org/ns/wsdl/robust-in-only", messageReceiver);
				// Outbound descriptors become client-side services under the descriptor's NCName.
				if (!wsd.isInbound()) {
					service.setName(wsdsn.getNCName());
					service.setClientSide(true);	// client-side service
				}
			} catch (DynamicDeployerException dde) {
				throw new ServiceException(dde);
			}
			try {
				// Module engagement, policies and reliable-messaging settings need the deployed
				// service, so they come after deployService.
				dynamicDeployerFactory.newDynamicDeployer().deployService("DynamicServiceGroup", service, true, false);
				service.engageModule(AuthorizationModule.moduleName);
				WSHandler[] wsHandlers = wsd.getHandlers();
				if (wsHandlers != null && wsHandlers.length > 0) {
					service.engageModule(GlobalServiceHandlerModule.moduleName);
				}
				attachPolicies(wsd, service, false);
				ISReliableMessagingHelper.updateRMProperties(wsd, service);
			} catch (Exception ex) {
				// A partly configured service is removed before the error reaches the outer
				// handler.
				deregisterWSDWithAxis(wsd);
				throw ex;
			}
		} catch (Throwable ex) {
			Server.logError(ex);
			if (!wsd.isInbound()) {
				JournalLogger.logWarning(109, 141, new String[] { wsd.getNSName().getFullName(), ex.getMessage() });
			} else {
				ServiceException se = new ServiceException(WebServiceStackExceptionBundle.class,
						WebServiceStackExceptionBundle.COULD_NOT_DEPLOY_WSD, "", ex, new String[] {
						wsd.getNSName().getFullName(), ex.getMessage() });
				throw se;
			}
		}
	}

	/** 
	 * This method will create the IDynamicService object that will be deployed into
	 * the Axis configuration context.
	 * 
	 * @param wsd
	 * @param wsdsn
	 * @return the dynamic service
	 * @throws NSException
	 * @throws DynamicDeployerException
	 */
	private static IDynamicService createDynamicService(NSWSDescriptor wsd, WSDServiceName wsdsn) throws NSException, DynamicDeployerException {
		// The WSDL is serialized once; the same bytes feed the parser stream and the resolvers'
		// base source.
		byte[] wsdlBytes = null;
		wsdlBytes = wsd.writeWSDLAsBytes(null);
		InputStream wsdlStream = new ByteArrayInputStream(wsdlBytes);
		ISImportsResolver importsResolver = null;
		ISSchemaResolver schemaResolver = null;
		String contextURI = null;
		// check if the service comes from external WSDL sources
		WSDLSource[] wsdlSources = wsd.getExternalWSDLSources();
		// Only the first external source supplies the context URI that imports and schemas resolve
		// against. With no external sources the resolvers stay null and the external WSDL URL is
		// the context.
		if (wsdlSources != null && wsdlSources.length > 0) {
			importsResolver = new ISImportsResolver(wsd, wsdlBytes, wsdlSources[0].getContextURI());
			schemaResolver = new ISSchemaResolver(wsd, wsdlBytes, wsdlSources[0].getContextURI());
			contextURI = wsdlSources[0].getContextURI();
		} else {
			contextURI = wsd.getExternalWSDLURL();
		}
		// Inbound names use the descriptor's NCName as local part. The namespace comes from the
		// external service name if there is one, else from the target namespace. For example,
		// namespace "urn:a" and NCName "X" give {urn:a}X. Outbound uses the external service name
		// unchanged.
		QName serviceName = null;
		if(wsd.isInbound())
		{	if(wsd.getExternalServiceName()!= null)
			{
				serviceName = new QName(wsd.getExternalServiceName().getNamespaceURI(), wsdsn.getNCName());
			
			} else {
			String name = wsdsn.getNCName();
			serviceName =  new QName(wsd.getTargetNamespace(),name);
			}
		} else  {
			serviceName =  wsd.getExternalServiceName();
		}

		return dynamicDeployerFactory.newDynamicService(wsdlStream, serviceName, contextURI, schemaResolver, importsResolver);
	}
	
	private static void registerCachedServiceWithAxis(NSWSDescriptor wsd) throws ServiceException {
		// Any failure removes whatever cached services were set up, then reports the descriptor as
		// not deployable.
		try {
			Collection<IDynamicService> dynamicServices = null;
			QName serviceQName = wsd.getExternalServiceName();
			// Passing true here, unlike false in deregisterCachedServiceWithAxis, asks for the
			// definition for registration.
			Definition cachedDefinition = wsd.getCachedDefinition(true);
			// Without an external service name, the first binder's port and binding locate the
			// service in the cached definition. This needs at least one binder.
			if (serviceQName == null) {
				WSBinder binder = wsd.getBinders()[0];
				serviceQName =  JavaxWSDLUtils.getServiceWithPortAndBinding(
						cachedDefinition, binder.getPortName(),
										binder.getBindingName());
			}

			WSDLSource[] wsdlSources = wsd.getExternalWSDLSources();
			WebServicesModule wsModule = (WebServicesModule)Server.getWebServicesInjector().getInstance(WebServicesModule.class);
			// External sources let the client factory resolve WSDL imports and schemas. Otherwise
			// the cached definition is registered as it stands.
			if (wsdlSources != null && wsdlSources.length > 0) {
				ISImportsResolver importsResolver = new ISImportsResolver(wsdlSources);
				ISSchemaResolver schemaResolver = new ISSchemaResolver(wsdlSources);			
				dynamicServices = ((AbstractClientFactory)wsModule.getAxisClientFactory()).registerCachedServices(cachedDefinition,importsResolver,schemaResolver,serviceQName, wsModule.getAxisRepoPath());		
			}else
				dynamicServices = ((AbstractClientFactory)wsModule.getAxisClientFactory()).registerCachedServices(cachedDefinition, serviceQName, wsModule.getAxisRepoPath());
			if (dynamicServices != null && !dynamicServices.isEmpty()) {
				// Each cached service gets the same MTOM, validation, authorization, handler,
				// policy and reliable-messaging setup as a dynamic service, but it is flagged
				// client-side for policy attachment.
				for (IDynamicService oneService : dynamicServices) {
					oneService.addParameter("enableMTOM", wsd.isAttachmentEnabled());
					oneService.addParameter("enableRequiredPartsValidation", String.valueOf(true));
					oneService.engageModule(AuthorizationModule.moduleName);
					WSHandler[] wsHandlers = wsd.getHandlers();
					if (wsHandlers != null && wsHandlers.length > 0) {
						oneService.engageModule(GlobalServiceHandlerModule.moduleName);
					}
					attachPolicies(wsd, oneService, true);
					ISReliableMessagingHelper.updateRMProperties(wsd, oneService);
				}
			}
		} catch (Exception ex) {
			try {
				deregisterCachedServiceWithAxis(wsd);
			} catch (ServiceException e) {
				// ignore
			}
			Server.logError(ex);
			ServiceException se = new ServiceException(WebServiceStackExceptionBundle.class,
					WebServiceStackExceptionBundle.COULD_NOT_DEPLOY_WSD, "", ex, new String[] {
					wsd.getNSName().getFullName(), ex.getMessage() });
			throw se;
		}
	}
	
	/**
	 * Remove the specified WSD from Axis2.
	 *
	 * @param wsd the wsd
	 * @throws ServiceException
	 */
	public static void undeployWSDFromAxis(NSWSDescriptor wsd) throws ServiceException {
		try {
			DeployerConfigurationContext.setCurrentConfigurationContext(WSStackUtils.getConfigurationContext(wsd));
			undeployWSDFromAxis_internal(wsd);
		}finally {
			DeployerConfigurationContext.setCurrentConfigurationContext(null);
		}
	}
	
	/**
	 * Remove the specified WSD from Axis2.
	 *
	 * @param wsd the wsd
	 * @throws ServiceException
	 */
	private static void undeployWSDFromAxis_internal(NSWSDescriptor wsd) throws ServiceException {
		// A null descriptor is ignored. Outbound descriptors also drop their cached client-side
		// services.
		if (wsd != null) {
			deregisterWSDWithAxis(wsd);
			if (!wsd.isInbound())
				deregisterCachedServiceWithAxis(wsd);
		}
	}
	
	/**
	 * Deregister the specified WSD from Axis2.
	 * 
	 * @param wsd
	 * @throws ServiceException
	 */
	private static void deregisterWSDWithAxis(NSWSDescriptor wsd) throws ServiceException {
		try {
			// The name is derived exactly as at registration, so the same service is found.
			String serviceName = new WSDServiceName(wsd, false).getNCName();
			IDynamicDeployer dynamicDeployer = dynamicDeployerFactory.newDynamicDeployer();
			IDynamicService service = dynamicDeployer.getService(serviceName);
			// Policies are detached at every level they could have been attached: binding, In and
			// Out messages, and faults. This happens before the service is undeployed.
			if (service != null) { // service might not exist in Axis2
				List<IDynamicPort> ports = service.getPorts();
				if (ports != null && ports.size() > 0) {
					for (IDynamicPort onePort : ports) {
						IDynamicBinding portBinding = onePort.getBinding();
						policyManager.detachPolicy(portBinding);
						List<IDynamicBindingOperation> bindingOperations = portBinding
								.getBindingOperations();
						for (IDynamicBindingOperation bindingOperation : bindingOperations) {
							// The exchange pattern decides whether In and Out messages exist; for
							// example, an in-only operation has no Out message to detach.
							String MEP = ((DynamicBindingOperation) bindingOperation)
									.getAxisBindingOperation().getAxisOperation()
									.getMessageExchangePattern();
							IDynamicBindingMessage bindingInMessage = null;
							if (WSDLUtil.isInputPresentForMEP(MEP)) {
								bindingInMessage = bindingOperation.getMessage("In");
							}
							IDynamicBindingMessage bindingOutMessage = null;
							if (WSDLUtil.isOutputPresentForMEP(MEP)) {
								bindingOutMessage = bindingOperation.getMessage("Out");
							}
							
							if(bindingInMessage != null)
								policyManager.detachPolicy(bindingInMessage);
							
							if(bindingOutMessage != null)
								policyManager.detachPolicy(bindingOutMessage);
							
							List<IDynamicBindingMessage> faultList = bindingOperation.getFaults();
							for (IDynamicBindingMessage fault : faultList) {
								policyManager.detachPolicy(fault);
							}
						}
					}
				} 
				dynamicDeployer.undeployService(serviceName);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	private static void deregisterCachedServiceWithAxis(NSWSDescriptor wsd) throws ServiceException {
		try {
			// Only an existing cached definition is cleaned up; with none there is nothing to do.
			Definition cachedDefinition = wsd.getCachedDefinition(false);
			if (cachedDefinition != null) {
				WebServicesModule wsModule = (WebServicesModule) Server.getWebServicesInjector().getInstance(WebServicesModule.class);
	            ((AbstractClientFactory)wsModule.getAxisClientFactory()).cleanupCache(cachedDefinition);
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	private static void attachPolicies(NSWSDescriptor wsd, IDynamicService service, boolean isClientSideCachedService) 
											throws WSSPolicyException, DynamicDeployerException, AxisFault {
		List<WSPolicyAttachment> policyAttachmentList = wsd.getPolicyAttachmentList();
		// Earlier policies are cleared before the descriptor's attachments are applied, so a
		// redeploy does not stack them.
		if (policyAttachmentList != null && !policyAttachmentList.isEmpty()) {
			service.cleanPolicy(true, true);
	
			for (WSPolicyAttachment policyAttachment : policyAttachmentList) {
				attachPoliciesToService(service, policyAttachment, isClientSideCachedService);
			}
		} else if (isClientSideCachedService) {
		    	/* For a client-side cached service without attached policies,
		    	 * apply the service's policies on the AxisService directly.
    			 * */
                ((DynamicService)service).getAxisService().applyPolicy();
        }
	}
	
	private static void attachPoliciesToService(IDynamicService service, WSPolicyAttachment policyAttachment, boolean isClientSideCachedService) 
																				throws WSSPolicyException {
		// Bits 1, 2 and 4 of the message type select the input, output and fault levels. A value
		// with all three set, 7, attaches once at the binding, and that port's operations are
		// skipped.
		List<IDynamicPort> ports = service.getPorts();

		if (ports != null && ports.size() > 0) {
			for (IDynamicPort onePort : ports) {
				IDynamicBinding portBinding = onePort.getBinding();
				String policyId = policyAttachment.getPolicyId();
				// Attach 'binding' policy
				if ((policyAttachment.getBindingOperationMessageType() & 7) == 7) {
					policyManager.attachPolicy(policyId, portBinding, false);
					continue;
				}

				// Attach 'operation message' and 'fault' policies
				List<IDynamicBindingOperation> bindingOperations = portBinding
						.getBindingOperations();
				for (IDynamicBindingOperation bindingOperation : bindingOperations) {
					// The exchange pattern tells which of the In and Out messages exist, so
					// messages a pattern lacks are never touched.
					String MEP = ((DynamicBindingOperation) bindingOperation)
							.getAxisBindingOperation().getAxisOperation()
							.getMessageExchangePattern();
					IDynamicBindingMessage bindingInMessage = null;
					if (WSDLUtil.isInputPresentForMEP(MEP)) {
						bindingInMessage = bindingOperation.getMessage("In");
					}
					IDynamicBindingMessage bindingOutMessage = null;
					if (WSDLUtil.isOutputPresentForMEP(MEP)) {
						bindingOutMessage = bindingOperation.getMessage("Out");
					}

					// input message policy (swapped with output for client-side services)
					if ((policyAttachment.getBindingOperationMessageType() & 1) != 0) {
						if (!isClientSideCachedService && bindingInMessage != null)
							policyManager.attachPolicy(policyId, bindingInMessage, false);

						if (isClientSideCachedService && bindingOutMessage != null)
							policyManager.attachPolicy(policyId, bindingOutMessage, false);
					}

					// output message policy (swapped with input for client-side services)
					if ((policyAttachment.getBindingOperationMessageType() & 2) != 0) {
						if (!isClientSideCachedService && bindingOutMessage != null)
							policyManager.attachPolicy(policyId, bindingOutMessage, false);

						if (isClientSideCachedService && bindingInMessage != null)
							policyManager.attachPolicy(policyId, bindingInMessage, false);
					}

					// fault message policy
					if ((policyAttachment.getBindingOperationMessageType() & 4) != 0) {
						// Each of the operation's faults gets the policy, whatever the exchange
						// pattern.
						List<IDynamicBindingMessage> faultList = bindingOperation.getFaults();
						for (IDynamicBindingMessage fault : faultList) {
							policyManager.attachPolicy(policyId, fault, false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Lets the schema parser resolve schema imports through the same WSDL sources used for WSDL
	 * imports.
	 */
	public static class ISSchemaResolver
	extends ISImportsResolver
	implements URIResolver {
		public ISSchemaResolver(NSWSDescriptor wsd, byte[] baseSourceBytes, String baseURI) {
			super(wsd, baseSourceBytes, baseURI);
		}
		
		public ISSchemaResolver(WSDLSource[] wsdlSources) {
			super(wsdlSources);
		}

		/**
		 * The target namespace and the caller's base URI are ignored. Locations always resolve
		 * against this resolver's own base URI.
		 */
		public InputSource resolveEntity(String targetNamespace, String importLocation, String baseUri) {
			return super.getImportInputSource(getBaseURI(), importLocation);
		}
	}
	
	private static void updateJMSProperties(NSWSDescriptor wsd) throws Exception {
		// skip if this is outbound WSD
		if (!wsd.isInbound())
			return;
		WSBinder[] binders = wsd.getBinders();
		for (int i = 0; i < binders.length; i++) {
			// Transport type is compared without case. Non-JMS binders are left unchanged.
			if ("JMS".equalsIgnoreCase(binders[i].getTransportType())) {
				try {
					String alias = binders[i].getPortAlias();
					// A missing endpoint alias or missing JMS info leaves the binder unchanged,
					// without error.
					WSEndpoint endpoint = WSEndpointManager.current().getEndpoint(alias,
									WSEndpoint.PROVIDER,
									WSEndpoint.TransportInfo.TransportType.JMS);
					if (endpoint != null) {
						WSEndpoint.JMSEndpointInfo jmsInfo = endpoint.getJMSEndpointInfo();
						if (jmsInfo != null) {
							JMSTransportListenerInfo info = new JMSTransportListenerInfo(jmsInfo);
							// The target is built from the descriptor's full name with colons
							// turned into dots. For example, "a.b:svc" with port "P" becomes
							// "soapjms/a.b.svc/P".
							String target = wsd.getNSName().getFullName().replace(':', '.');
							target = "soapjms/" + target;
							String portName = binders[i].getPortName();
							info.setTarget(portName == null ? target : target + "/" + portName);
							String uri = info.getURI(
									jmsInfo.isIncludeConnFactoryName(),
									jmsInfo.isIncludeJNDIParams(),
									true,	// SOAP binder
									false	// not localhost
							);
	
							// The endpoint's delivery settings are copied onto the binder so the
							// written WSDL carries them.
							String deliveryMode = jmsInfo.getDeliveryMode();
							String priority = jmsInfo.getPriority();
							String replyToName = jmsInfo.getReplyToName();
							String replyToType = jmsInfo.getReplyToType();
							String timeToLive = jmsInfo.getTimeToLive();
	
							binders[i].setJmsTimeToLive(timeToLive);
							binders[i].setJmsPriority(priority);
							binders[i].setJmsReplyToName(replyToName);
							binders[i].setJmsReplyToType(replyToType);
							binders[i].setJmsDeliveryMode(deliveryMode);
	
							// Set the WSDL port address to the JMS URI.
							binders[i].setPortAddress(uri);
						}
					}
				} catch (Exception ex) {
					// put a phony address here so the user'll know
					// what the error is and how to resolve
					binders[i].setPortAddress("jms:error:?reason=Unable to load JMS configuration.");
					// Rethrowing aborts registration; the placeholder address remains on the
					// binder for the user to see.
					throw ex;
				}
			}
		}
	}
		
	/**
	 * Reads "wsdName" and writes "isPresent" as the string "true" or "false". Any exception while
	 * looking up the service yields "false".
	 */
	public static final void findServiceInStack(IData pipeline)  throws ServiceException {
		String retval = String.valueOf(false);
		try {
			String wsdName = ValuesEmulator.getString(pipeline,"wsdName");
			WSDServiceName svcName = new WSDServiceName(wsdName);
			// The configuration context is chosen for the service name, so both server-side and
			// client-side stacks can be searched.
			ConfigurationContext cfgContext = WSStackUtils.getConfigurationContext(svcName);
			AxisConfiguration axisCfg = cfgContext.getAxisConfiguration();
			AxisService svc = axisCfg.getService(svcName.getServiceName());
			if (svc != null) {
				retval = String.valueOf(true);
			}
		} catch (Exception e) {
			// Presume service not found
		}
		
		ValuesEmulator.put(pipeline, "isPresent", retval);
	}
	
	/**
	 * Server-side names come first, then client-side names. A name present in both stacks appears
	 * twice.
	 */
	public static final void listWSSServices(IData pipeline) throws ServiceException {
		WebServicesModule wsModule = (WebServicesModule)Server.getWebServicesInjector().getInstance(WebServicesModule.class);
		Collection<String> serverSideServices = listWSSServices((ConfigurationContext)wsModule.getAxisConfigContext());
		Collection<String> clientSideServices = listWSSServices((ConfigurationContext)wsModule.getClientAxisConfigContext());
		ArrayList<String> listOfServices = new ArrayList<String>(serverSideServices.size() + clientSideServices.size());
		listOfServices.addAll(serverSideServices);
		listOfServices.addAll(clientSideServices);
		// Return the array produced from the list.
		ValuesEmulator.put(pipeline, "deployedServices", listOfServices.toArray(new String[listOfServices.size()]));
	}
	
	private static final Collection<String> listWSSServices(ConfigurationContext cfgContext) {
		// Returns the live key set of the Axis service map, not a copy.
		return cfgContext.getAxisConfiguration().getServices().keySet();
	} 
	
	public static final void setAddressingProperties(NSWSDescriptor wsd) {
		// unset any settings from the wsd. 
		if (wsd.isCompatibilityModeEnabled()) {
			wsd.setAddressingNamespaceURI(null);
			wsd.setAddressingPolicyAttachedByUser(false);
			return;
		}
		wsd.setAddressingNamespaceURI(null);
		wsd.setAddressingPolicyAttachedByUser(false);
		
		String[] policyIds = wsd.getPolicyIds();
		// Without policies, addressing comes from the namespaces declared on the descriptor.
		if (policyIds == null || policyIds.length == 0) {
			/* There is no policy present for the service,
			 * so use the persisted namespace declarations.
			 * */
			
			List<String> namespaces = new ArrayList<String>();
			NamespaceDecl[] persistedNSDecls = wsd.getPersistedNSDecls();
			for (NamespaceDecl oneNamespace : persistedNSDecls)
				namespaces.add(oneNamespace.getUri().toString());
			setAddressingNamespace(wsd, namespaces);
		} else {
			/* As soon as an Addressing policy is found,
			 * break out from the loop.
			 * */
			for (String policyId : policyIds) {
				Set<String> assertionNamespaces = policyManager.getPolicyTypes(policyId);
				if (setAddressingNamespace(wsd, assertionNamespaces)) {
					 wsd.setAddressingPolicyAttachedByUser(true);
					 break;
				}
			}
		}
	}

	/**
	 * Both checks run in order, so when submission and W3C namespaces are both present the W3C
	 * values win. Returns true if either matched.
	 */
	private static boolean setAddressingNamespace(NSWSDescriptor wsd, Collection<String> assertionNamespaces) {
		boolean setAddressingNamespace = false;
		if (assertionNamespaces.contains("http://schemas.xmlsoap.org/ws/2004/08/addressing")) {
			wsd.setAddressingNamespaceURI("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			wsd.setAddressingVersionSubmission(true);
			setAddressingNamespace = true;
		}
		// Any of the three W3C addressing namespaces maps to the 2005/08 namespace with submission
		// mode off.
		if (assertionNamespaces.contains("http://www.w3.org/2005/08/addressing")
				|| assertionNamespaces.contains("http://www.w3.org/2006/05/addressing/wsdl")
				|| assertionNamespaces.contains("http://www.w3.org/2007/05/addressing/metadata")) {
			wsd.setAddressingNamespaceURI("http://www.w3.org/2005/08/addressing");
			wsd.setAddressingVersionSubmission(false);
			setAddressingNamespace = true;
		}
		
		return setAddressingNamespace;
	}
}
