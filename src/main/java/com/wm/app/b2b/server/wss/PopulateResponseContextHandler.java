/*
 * Copies request-side web service information into the server's outbound message context so that
 * later out-flow handlers can read the WSD, binder, operation and security context. invoke acts
 * only on server-side OUT_FLOW or OUT_FAULT_FLOW messages whose out context has no descriptor yet,
 * and takes the data from the matching in context. For WS-Addressing with descriptors at version
 * 9.0 or above, the provider endpoint alias's response-to map is looked up by the reply address.
 * Its addressing headers, HTTP authentication, HTTPS client credentials, proxy alias or JMS sender
 * info are then applied. Lookup errors become receiver-fault AxisFaults.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.handler.HandlerUtil;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSOperation;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.JournalLogger;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.http.HttpTransportProperties;

/**
 * Handler on the OutFlow side which aggregates all the information which an
 * implementation (like custom handlers) needs on the response processing end.
 * 
 * viz. WSDL Service name, binder name, and operation name and IS_correspondence
 * properties etc are required in handler for further processing of outbound message
 */

public class PopulateResponseContextHandler extends AbstractHandler {

	/**
	 * This handler does processing only for server side outbound messages. If it
	 * is a client invocation, then no processing will be done.
	 */
	public InvocationResponse invoke(MessageContext outMessageContext) throws AxisFault {

		// Client-side invocations and inbound flows skip all processing and just continue.
		if (outMessageContext.isServerSide() && (outMessageContext.getFLOW() == MessageContext.OUT_FLOW
				|| outMessageContext.getFLOW() == MessageContext.OUT_FAULT_FLOW)) {
			NSWSDescriptor inboundWsd = WSStackUtils.getNSWSDescriptor(
					new WSStackUtils.PropertyAccessor(outMessageContext));
			// An out context that already carries a descriptor is left as it is, so nothing in it
			// is overwritten.
			if (inboundWsd == null) {
				MessageContext inMessageContext = WSStackUtils.getInMsgContextFromOutMsgContext(outMessageContext);
				if (inMessageContext != null) {
					NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(
							new WSStackUtils.PropertyAccessor(inMessageContext));
					// Copying happens only when the request was bound to a web service descriptor.
					if (wsd != null) {
						populateResponseContext(inMessageContext, outMessageContext);

					}
				}
			}
		}
		return InvocationResponse.CONTINUE;
	}

	/**
	 * This method populates the in message context into the out message context so
	 * that the handlers executed in the out flow can leverage WSD, binder,
	 * endpoint, operation, etc., to correctly process the outbound message at the
	 * server.
	 * 
	 * @throws AxisFault
	 */
	private void populateResponseContext(MessageContext inContext, MessageContext outContext) throws AxisFault {

		// Only outContext is null-checked, because invoke already ensures the in context is
		// non-null.
		if (outContext == null) {
			return;
		}

		WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(inContext);

		NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(property );
		WSBinder binder = WSStackUtils.getWSBinder(property);
		WSOperation operation = WSStackUtils.getWSOperation(property );
		// The request envelope supplies the SOAP version for faults and for role resolution, and
		// the addressing section is skipped without it.
		SOAPEnvelope requestEnvelope = inContext.getEnvelope();

		// The service name, descriptor objects and security context are copied even when they are
		// null.
		outContext.setProperty("$IS.WSD.SERVICE.NAME",
				inContext.getProperty("$IS.WSD.SERVICE.NAME"));

		outContext.setProperty("$IS.WSD", wsd);
		outContext.setProperty("$IS.BINDER", binder);
		outContext.setProperty("$IS.OPERATION", operation);

		// Default Keep the security context
		outContext
				.setProperty("$IS.SECURITY.CONTEXT", inContext.getProperty("$IS.SECURITY.CONTEXT"));

		// keep wsd name, binder name and operation name
		if (wsd != null) {
			outContext.setProperty("$IS.WSD.NAME", wsd.getNSName().getFullName());
		}

		if (binder != null) {
			outContext.setProperty("$IS.BINDER.NAME", binder.getBinderName());
		}

		if (operation != null) {
			outContext.setProperty("$IS.OPERATION.NAME", operation.getOperationName());
		}

		// The addressing work below needs the addressing module engaged on the out context, as
		// well as a descriptor, a binder and a request envelope.
		boolean isAddressingModuleEngaged = outContext.isEngaged("addressing");

		if (wsd != null && binder != null && requestEnvelope != null && isAddressingModuleEngaged) {
			ISAddressingHelper.setAddressingVersion(outContext, wsd);
			// Optional headers are included and existing addressing headers are kept rather than
			// replaced; both flags are stored as the strings true and false.
			outContext.setProperty("includeOptionalHeaders", Boolean.TRUE.toString());
			outContext.setProperty("ReplaceAddressingHeaders", Boolean.FALSE.toString());

			// Older descriptors get only the addressing version and the two header flags.
			if (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0)) {
				EndpointReference toEPR = outContext.getTo();
				// With a missing or anonymous To address, no response endpoint lookup is done.
				if (binder.getPortAliasOrDefault(wsd) != null && toEPR != null && !toEPR.hasAnonymousAddress()) {
					JMSTransportSenderInfo jmsTransportInfo = null;
					String responseAddress = toEPR.getAddress();
					try {
						// The alias is found by the binder's port alias and its transport type in
						// upper case, so for example http maps to HTTP. An unknown type makes
						// valueOf throw, which lands in the catch below.
						WSEndpoint aliasEndpoint = WSEndpointManagerFacade.getProviderEndpoint(
								binder.getPortAliasOrDefault(wsd),
								WSEndpoint.TransportInfo.TransportType.valueOf(binder.getTransportType().toUpperCase()));

						if (aliasEndpoint != null && aliasEndpoint.getMessageAddressingProperties() != null
								&& aliasEndpoint.getMessageAddressingProperties().getResponseToMap() != null) {

							// The response-to map is keyed by the exact To address, which selects
							// the endpoint alias for that reply address.
							WSEndpoint responseEndpointAlias = (WSEndpoint) aliasEndpoint.getMessageAddressingProperties()
									.getResponseToMap().get(responseAddress);

							if (responseEndpointAlias != null) {
								WSEndpoint.MessageAddressingProperties messageAddressingProperties = responseEndpointAlias
										.getMessageAddressingProperties();
								if (messageAddressingProperties != null) {

									// Each addressing property is set only when it is configured
									// on the alias.
									if (messageAddressingProperties.getMustUnderstand() != null) {
										outContext.setProperty(
												"addMustUnderstandToAddressingHeaders",
												messageAddressingProperties.getMustUnderstand());
									}

									// The role is resolved against whether the request is SOAP 1.2
									// or not.
									String soapRole = HandlerUtil.resolveActorValue(
											messageAddressingProperties.getSOAPRole(),
											WSStackUtils.isSOAPVersion_1_2(requestEnvelope));
									if (soapRole != null) {
										outContext.setProperty("wsaddressingRole", soapRole);
									}

									if (messageAddressingProperties.getFrom() != null
											&& messageAddressingProperties.getFrom().getAddress() != null) {
										// From, ReplyTo and FaultTo are each replaced only when
										// the configured reference has an address.
										outContext.setFrom(((ISAddressingHelper.ISWSEndpointReferenceImpl) ISAddressingHelper
												.createWSEndpointReference(messageAddressingProperties.getFrom()))
												.getInternalEndpointReference());
									}
									if (messageAddressingProperties.getReplyTo() != null
											&& messageAddressingProperties.getReplyTo().getAddress() != null) {
										outContext.setReplyTo(((ISAddressingHelper.ISWSEndpointReferenceImpl) ISAddressingHelper
												.createWSEndpointReference(messageAddressingProperties.getReplyTo()))
												.getInternalEndpointReference());
									}
									if (messageAddressingProperties.getFaultTo() != null
											&& messageAddressingProperties.getFaultTo().getAddress() != null) {
										outContext.setFaultTo(((ISAddressingHelper.ISWSEndpointReferenceImpl) ISAddressingHelper
												.createWSEndpointReference(messageAddressingProperties.getFaultTo()))
												.getInternalEndpointReference());
									}
								}

								WSEndpoint.TransportInfo tInfo = responseEndpointAlias.getTransportInfo();

								// HTTP and HTTPS endpoints get authentication, client certificate
								// and proxy settings, and any other transport type is treated as
								// JMS.
								if (tInfo.getTransportType() == WSEndpoint.TransportInfo.TransportType.HTTP
										|| tInfo.getTransportType() == WSEndpoint.TransportInfo.TransportType.HTTPS) {
									WSEndpoint.HTTPTransportInfo httpInfo = ((WSEndpoint.HTTPTransportInfo) tInfo);

									if (httpInfo.getUser() != null) {
										HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
										List<String> auth = new ArrayList<String>();
										// Digest is chosen only when the auth type equals digest
										// ignoring case, and any other value, including null,
										// gives Basic.
										if ("digest".equalsIgnoreCase(httpInfo.getAuthType())) {
											auth.add("Digest");
										} else {
											auth.add("Basic");
										}
										authenticator.setAuthSchemes(auth);
										authenticator.setUsername(httpInfo.getUser());
										authenticator.setPassword(httpInfo.getPassword());
										// Credentials are sent on the first request instead of
										// waiting for a challenge.
										authenticator.setPreemptiveAuthentication(true);

										outContext.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);
									}

									if (tInfo.getTransportType() == WSEndpoint.TransportInfo.TransportType.HTTPS) {
										String keystoreAlias = ((WSEndpoint.HTTPSTransportInfo) tInfo).getKeyStoreAlias();
										String privateKeyAlias = ((WSEndpoint.HTTPSTransportInfo) tInfo).getPrivateKeyAlias();
										if (keystoreAlias != null) {
											// HSM keystores are rejected with a receiver fault,
											// which the catch below rewraps as an internal server
											// error fault.
											if (ISKeyStoreAccessorUtil.isHsm(keystoreAlias)) {
												JournalLogger.logError(212, 88);
												ServiceException se = new ServiceException(B2BCoreMsgBundle.class,
														"88.212", "");
												AxisFault af = new AxisFault(
														requestEnvelope.getVersion().getReceiverFaultCode(),
														se.getLocalizedMessage(), null);
												throw af;
											}
											// The credentials hold only the two aliases, while the
											// key entry and IAIK certificate chain resolved next
											// are stored separately.
											ClientSecurityCredentials clientSecCreds = new ClientSecurityCredentials(
													keystoreAlias, privateKeyAlias);
											outContext.setProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS",
													clientSecCreds);

											KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil
													.getPrivateKeyEntry(keystoreAlias, privateKeyAlias);
											ISKeyAndCert kac = new ISKeyAndCert(
													ISKeyStoreAccessorUtil
															.getIaikCertificates(keyEntry.getCertificateChain()),
													keyEntry.getPrivateKey());
											outContext.setProperty("$IS.HTTPS.KEY.AND.CERT", kac);
										}
									}
									String proxyAlias = httpInfo.getProxyAlias();
									if (proxyAlias != null) {
										outContext.setProperty("proxyAlias", proxyAlias);
									}

								} else {
									// Non-HTTP endpoint info is cast to JMS endpoint info and
									// paired with the reply address.
									jmsTransportInfo = new JMSTransportSenderInfo((WSEndpoint.JMSEndpointInfo) tInfo,
											responseAddress);
								}

								WSEndpoint.MessageInfo responseMessageInfo = responseEndpointAlias.getMessageInfo();
								// Skipped when the alias has no message info or its message info
								// is empty.
								if (responseMessageInfo != null && !responseMessageInfo.isEmpty()) {
									// in case an endpoint alias is associated with the response address, set it
									// against the message context so that the properties of this endpoint alias
									// can be used by later handlers
									outContext.setProperty("$IS.RESPONSE.ENDPOINT.ALIAS", responseEndpointAlias);
								}

							}
						}

						// With no matching alias, a reply address that starts with jms: still gets
						// a sender built from the address alone.
						if (jmsTransportInfo == null && responseAddress.startsWith("jms:")) {
							jmsTransportInfo = new JMSTransportSenderInfo(responseAddress);
						}

						if (jmsTransportInfo != null) {
							// The same JMS sender info is set as the out transport info on both
							// the in and out contexts.
							inContext.setProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO, jmsTransportInfo);
							outContext.setProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO,
									jmsTransportInfo);
						}
					} catch (Exception e) {
						// Any failure in the lookup, including the faults thrown above, is
						// reported as an internal server error receiver fault that carries the
						// original message and cause.
						ServiceException se = new ServiceException(SOAPExceptionBundle.class,
								SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", e, new String[] { e.getMessage() });

						AxisFault af = new AxisFault(requestEnvelope.getVersion().getReceiverFaultCode(),
								se.getLocalizedMessage(), e);
						throw af;
					}
				}
			}
		}
	}
}
