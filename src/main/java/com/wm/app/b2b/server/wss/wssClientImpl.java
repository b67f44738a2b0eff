/*
 * Runs the client side of a SOAP web service call for a web service descriptor. It builds a stack
 * client for the descriptor's service and port, fills its options from the pipeline and an
 * optional consumer endpoint alias, then sends one request or drives a reliable-messaging
 * sequence, and writes transport status and headers back to the pipeline. Per-call state lives in
 * instance fields, so initializeClient must run before any send. The static helpers decode a
 * response or fault into the pipeline, check required response headers, validate against the
 * output signature and turn exceptions into a fault document.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.client.kerberos.KerberosUtil;
import com.zallador.util.IDataMap;
import com.zallador.wsstack.adapter.AdapterContextFactory;
import com.zallador.wsstack.adapter.AdapterContextImpl;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.client.api.AbstractClientFactory;
import com.zallador.wsstack.client.api.IWSEndpointReference;
import com.zallador.wsstack.client.api.IWSOperationClient;
import com.zallador.wsstack.client.api.IWSOptions;
import com.zallador.wsstack.client.api.IWSStaxClient;
import com.zallador.wsstack.client.api.WSClientException;
import com.zallador.wsstack.client.impl.WSEndpointReferenceImpl;
import com.zallador.wsstack.client.impl.WSOptionsImpl;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.ErrorManager;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPHeaderElement;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.handler.Axis2ContextServices;
import com.wm.app.b2b.server.soap.handler.HandlerUtil;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandler;
import com.wm.app.b2b.server.wss.rm.ISRMSequenceHelper;
import com.wm.app.b2b.server.wss.security.WSSecurityUtil;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.schema.Validator;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.lang.wsdl.ISImportsResolver;
import com.wm.lang.wsdl.JavaxWSDLUtils;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.wsdl.WSDLSource;
import com.wm.lang.xml.WMDocumentException;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.Util;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.NCName;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.URIParser;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.resources.UtilExceptionBundle;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAP12Version;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.llom.SOAPEnvelopeImpl;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.storage.beans.RMSBean;

public class wssClientImpl {

	/**
	 * System property read by handleSOAPResponse. When unset it counts as "true"; any value other
	 * than a case-insensitive "true" turns output-signature validation off.
	 */
	public static final String VALIDATE_RESPONSE = "watt.server.soap.validateResponse";

	/**
	 * System property read by checkRequiredResponseHeaders. When it parses as true, missing
	 * declared response headers are neither thrown nor logged.
	 */
	public static final String IGNORE_MISSING_HEADER_RESPONSE = "watt.server.SOAP.ignoreMissingResponseHeader";

	private String operationName = null;
	/**
	 * Envelope to send. It is null for the sequence-control constructor, and resolveSOAPVersion
	 * then takes the SOAP version from the binder instead.
	 */
	private SOAPEnvelope soapRequest; 
	private SOAPEnvelope responseEnvelope = null;
	private String endPointURL;
	private IData pipeline;
	/**
	 * One cursor over the caller's pipeline, opened in the constructor and shared by every
	 * instance method that reads pipeline inputs. first() and next() move it, so a next() lookup
	 * starts from wherever the previous read left it.
	 */
	private IDataCursor pipelineCursor;
	private NSSignature connectorSignature;
	/**
	 * Set only by the sequence-control constructor. When true, invokeWebService rethrows a caught
	 * AxisFault without building a fault envelope from it.
	 */
	private boolean isSandeshaRequest = false;

	private boolean isSOAPVesrion_1_2 = false;
	private boolean isAddressingEngaged = false;
	private boolean isReliableMessagingEngaged = false;
	private boolean isKerberos = false;
	/**
	 * Returned by hasFault. It is set when the inbound context reports a fault, when an AxisFault
	 * is caught during invoke, and by handleSandeshaFault.
	 */
	private boolean fault = false;
	private NSWSDescriptor wsd = null;
	private WSBinder binder = null;
	private WSOperation operation = null;
	/**
	 * Consumer endpoint alias resolved by setEndpointAlias from the pipeline's endpointAlias or
	 * from the binder's port alias. It can override host, port, proxy, credentials, client keys
	 * and addressing properties.
	 */
	private WSEndpoint aliasEndpoint = null;
	private IWSStaxClient wsStaxClient = null;
	private QName serviceQName;
	/**
	 * Options of the current stack client. Every option setter in this class writes here, so the
	 * field must be assigned before resolveEndpointURLAndHTTPProxy runs, because that method may
	 * add the proxy alias.
	 */
	private IWSOptions opts;
	/** Client Authentication */
	ISKeyAndCert kac = null;
	/**
	 * Filled together with kac by setWSAuthInfo for HTTPS requests. When a key store is used, both
	 * aliases are kept so the options can also carry them as client security credentials; key
	 * bytes taken from the pipeline leave both aliases null.
	 */
	String keyStoreAlias = null;
	String keyAlias = null;
	/**
	 * Set by resolveEndpointURLAndHTTPProxy when the final URL starts with lowercase "https".
	 * setWSAuthInfo loads client keys only when this flag is true.
	 */
	private boolean isHTTPSRequest = false;


	/** Audit Log */
	private static final String secEventType = "WEB SERVICES";
	/**
	 * Outcome labels passed to the security audit log, together with the event type above.
	 */
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";



	/**
	 * Only stores the call's inputs; nothing is contacted here. The pipeline must be non-null
	 * because its cursor is opened here, and no client exists until initializeClient runs.
	 */
	public wssClientImpl(NSWSDescriptor wsd, WSBinder binder, String operationName, SOAPEnvelope soapRequest, String endPointURL, IData pipeline, NSSignature connectorSignature) {
		this.wsd = wsd;
		this.binder = binder;
		this.operationName = operationName;
		this.soapRequest = soapRequest;
		this.endPointURL = endPointURL;
		this.pipeline = pipeline;
		this.connectorSignature = connectorSignature;
		this.pipelineCursor = pipeline.getCursor();
	}

	/**
	 * Constructor for reliable-messaging sequence calls. It has no operation name, request
	 * envelope or connector signature, so resolveSOAPVersion falls back to the binder and the
	 * connector-signature checks in invokeWebService are skipped.
	 */
	public wssClientImpl(NSWSDescriptor wsd, WSBinder binder, String endPointURL, IData pipeline, boolean isSandeshaRequest) {
		this(wsd, binder, null, null, endPointURL, pipeline, null);
		this.isSandeshaRequest = isSandeshaRequest;
	}

	/**
	 * Sends the request envelope and keeps the response or fault envelope for getResponseEnvelope,
	 * while transport status and headers go to the pipeline under "header". The operation QName
	 * uses the namespace of the port type reached through the service, port and binding of the
	 * cached WSDL definition. Exceptions are rethrown, and the key and chain on the current invoke
	 * state are cleared in every case.
	 */
	public void invokeWebService() throws Exception {
		try {
			JournalLogger.logDebugPlus(9998, 77,
					"Going to initialize client");
			// Must come first: it creates wsStaxClient and opts and resolves the operation,
			// service QName, alias and engagement flags used below.
			initializeClient();

			QName qNameservice = serviceQName;

			Service service = JavaxWSDLUtils.getServiceFromContainingDefinition(
					qNameservice, wsd.getCachedDefinition(false));
			Port port = service.getPort(binder.getPortName());
			Binding binding = port.getBinding();
			QName portTypeQName = binding.getPortType().getQName();

			// Example: a port type in namespace urn:x and operationName "getQuote" give
			// {urn:x}getQuote.
			QName operationQName = new QName(portTypeQName.getNamespaceURI(), operationName);
			IWSOperationClient opClient = wsStaxClient.createClient(operationQName);

			// The request envelope reaches the operation client through a fresh adapter context.
			// The same context is read again later for request-side transport headers and
			// addressing properties.
			AdapterContext clientContext = AdapterContextFactory.newContext();
			clientContext.setSOAPEnvelope(soapRequest);
			opClient.addAdapterContext(clientContext);

			AdapterContext responseContext = null;
			// The exchange pattern decides whether an inbound context is read at all. For other
			// patterns responseEnvelope stays null.
			MEPType mepType = operation.getMEPType();

			try {
				// Applies only to descriptors at version 9.0 or above with addressing engaged: a
				// custom ReplyTo address is allowed through the Axis2 options flag.
				if (isAddressingEngaged && wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0)) {
					opts.setProperty(Options.CUSTOM_REPLYTO_ADDRESS,
							Options.CUSTOM_REPLYTO_ADDRESS_TRUE);
				}
				// Any WSClientException from the exchange goes to the catch below, where only an
				// AxisFault cause leads to a fault response.
				opClient.execute(true);

				// Writes the status, status message and header lines of this exchange under
				// "header" in the pipeline. The false, false arguments mean no exception occurred
				// and no response processing is under way, so no 900 fallback is applied.
				setResponseHeaders(new WSStackUtils.PropertyAccessor(clientContext), pipelineCursor, false, false);

				if (MEPType.MEP_URI_IN_OUT.equals(mepType)
						|| MEPType.MEP_URI_ROBUST_IN_ONLY.equals(mepType)) {

					// "In" is the label of the inbound message context, which exists for in-out
					// and robust in-only exchanges.
					responseContext = opClient.getAdapterContext("In");
					fault = responseContext.hasFault();
					responseEnvelope = responseContext.getSOAPEnvelope();

					if (null != responseEnvelope) {
						// An envelope that is not yet fully built is built together with its
						// attachments when MTOM or SwA is in use.
						if (!responseEnvelope.isComplete()
								&& (responseContext.isDoingMTOM() || responseContext.isDoingSwA())) {
							responseEnvelope.buildWithAttachments();
						}
					}
				}

			} catch (WSClientException wse) {
				
				// Headers are recorded with isException set to true. If no HTTP status was
				// received, the status becomes 900 with the request-preparation message.
				setResponseHeaders(new WSStackUtils.PropertyAccessor(clientContext), pipelineCursor, true, false);
				
				// Only an AxisFault cause is turned into a fault response. Any other cause
				// rethrows the original WSClientException.
				Throwable cause = wse.getCause();
				if (cause instanceof AxisFault) {
					// This assigns the boolean field. From the next line on, the name fault refers
					// to the local AxisFault.
					fault = true;
					AxisFault fault = (AxisFault) cause;

					try {
						// If there is no inbound context to carry a fault envelope, the AxisFault
						// itself is thrown.
						responseContext = opClient.getAdapterContext("In");
					} catch (WSClientException ex) {
						throw fault;
					}

					// Sequence-control calls skip envelope building and rethrow the fault
					// unchanged.
					if (!isSandeshaRequest) {

						// Rewrites the fault through the security utility, using the sender fault
						// code of the request envelope's SOAP version.
						fault = WSSecurityUtil.createAxisFaultForRampartException(
								fault, soapRequest.getVersion().getSenderFaultCode());

						// The adapter context is cast to its implementation to reach the Axis2
						// message context. A fault envelope is built only when that context
						// exists.
						MessageContext responseMessageContext = ((AdapterContextImpl)responseContext).getInternalMessageContext();

						if (null != responseMessageContext) {
							//Creating the response envelope now, if the one recieved is null
							responseEnvelope = responseContext.getSOAPEnvelope();
							MessageContextType contextType = MessageContextType.AXIS2_MESSAGE_CONTEXT;
							AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(contextType);


							// There are three cases. An Axiom LLOM envelope that is not yet a
							// fault gets the fault added to it. One that already is a fault is
							// kept. Any other envelope, or no envelope, is replaced by a new fault
							// envelope of the resolved SOAP version, and that envelope is stored
							// back on the context.
							if (null != responseEnvelope ) {
								if(responseEnvelope instanceof SOAPEnvelopeImpl) {
									if(soapServices.isSOAPFault(responseEnvelope)==false) {
										responseEnvelope = WSStackUtils.addFaultToMessage(responseEnvelope, fault, responseMessageContext);
									}
								} else {
									responseEnvelope = WSStackUtils.buildSOAPFault(fault, isSOAPVesrion_1_2, responseMessageContext);
									responseContext.setSOAPEnvelope(responseEnvelope);
								}
							} else {
								responseEnvelope = WSStackUtils.buildSOAPFault(fault, isSOAPVesrion_1_2, responseMessageContext);
								responseContext.setSOAPEnvelope(responseEnvelope);
							}
							// Runs the GlobalServiceHandler handlers on the response context after
							// the fault envelope is in place.
							GlobalServiceHandler.executeHandlers(responseMessageContext);
						}

						// Rereads the envelope from the context so that responseEnvelope matches
						// what the context now holds.
						responseEnvelope = responseContext.getSOAPEnvelope();

					}

					// The fault is always thrown, even after a fault envelope was built. That
					// envelope stays available through getResponseEnvelope.
					throw fault;

				}
				throw wse;
			} finally {
				// Runs on success and failure alike. When the connector output signature declares
				// messageAddressingInfo, request and response addressing properties go to the
				// pipeline. responseContext is still null if the failure came before the inbound
				// context was read.
				if (isAddressingEngaged && wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0)
						&& connectorSignature != null &&
						NSRecordWmPathProcessor.get(connectorSignature.getOutput(), "messageAddressingInfo") != null) {
					addMessageAddressingInfoToPipeline(pipeline, clientContext, responseContext);
				}

				// When the output signature declares reliableMessagingInfo, the server sequence id
				// for this call's sequence key and target address is stored at
				// reliableMessagingInfo/responseReliableMessagingProperties/serverSequenceId.
				if (isReliableMessagingEngaged && wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0) 
						&& connectorSignature != null &&
						NSRecordWmPathProcessor.get(connectorSignature.getOutput(), "reliableMessagingInfo") != null) {

					String sequenceKey = (String) opts.getProperty("Sandesha2SequenceKey");
					String serverSequenceId =  ISRMSequenceHelper.getServerSequenceIdForSequenceKey(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());
					IDataWmPathProcessor.putNode(pipeline, serverSequenceId, 
							"reliableMessagingInfo/responseReliableMessagingProperties/serverSequenceId");
				}
			}
		} catch (Exception e) {
			// Stack traces are printed only in SOAP debug mode. The exception is rethrown
			// unchanged either way.
			if (SoapUtil.isDebug()) {
				e.printStackTrace();
			}
			throw e;
		} finally {
			// Clears any key and certificate chain held by the current invoke state, whether the
			// call succeeded or threw. When there is no current state, nothing is done.
			InvokeState is = InvokeState.getCurrentState();
			if (is != null) {
				is.setKeyAndChain(null);
			}
		}
	}

	/**
	 * Starts a reliable-messaging sequence for the given key against the configured endpoint.
	 * Exceptions from initialisation or sequence creation do not propagate: they become a fault
	 * document whose fields are flattened into the pipeline. The finally block then looks up the
	 * server sequence id, stores it as serverSequenceId, copies that sequence's transport headers
	 * and cleans up the client.
	 */
	public String createRMSequence(String sequenceKey) {

		boolean isException = false;
		String sequenceId = sequenceKey;
		try {
			initializeClient();
			try {
				// pass the acksTo address given in the pipeline on to Sandesha
				String ackToAddress = (String)IDataWmPathProcessor.getNode(pipeline, "acksTo/address/value");
				// Here acksTo is read from the top level of the pipeline, whereas
				// setReliableMessagingOptions reads it under reliableMessagingProperties. A blank
				// value leaves the option unset.
				if (!Strings.isBlank(ackToAddress)) {
					opts.setProperty("Sandesha2AcksTo", ackToAddress);
				} 

				// The helper's result replaces sequenceKey, and the finally block uses that
				// replaced value to find the server sequence id.
				sequenceKey = ISRMSequenceHelper.createSequence(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());

			} catch (AxisFault fault) {
				// handleSandeshaFault always throws, so control reaches the outer catch and the
				// fault is written to the pipeline.
				handleSandeshaFault(fault);
			}
		} catch (Exception ex) {
			isException = true;
			// The arguments false, false mean no response processing and the auth input is kept.
			// extractResponseData then lifts the fault fields to the top level of the pipeline.
			convertExceptionToFaultIData(pipeline, ex, false, false);
			extractResponseData(pipeline);
		} finally {

			try {
				String serverSequenceId =  ISRMSequenceHelper.getServerSequenceIdForSequenceKey(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());
				// isException tells the header copy whether to fall back to status 900 when the
				// message context carries no HTTP status.
				populateTransportHeadersForSequenceKey(serverSequenceId, isException);
				IDataUtil.put(pipelineCursor, "serverSequenceId", serverSequenceId);
			} catch (AxisFault e) {
				isException = true;
				convertExceptionToFaultIData(pipeline, e, false, false);
				extractResponseData(pipeline);
			}

			// Runs last so the client is released even when the lookups above failed.
			cleanupClientAndTransport();
		}
		return sequenceId;
	}

	/**
	 * Closes the sequence for the given key, using Axis2 options supplied by the caller, then
	 * checks whether any message of the sequence failed to send. With throwExceptionOnFailure set,
	 * the error propagates; otherwise it becomes a fault document flattened into the pipeline. In
	 * both cases the finally block copies the sequence's transport headers and cleans up the
	 * client, even while an exception is being rethrown.
	 */
	public void closeRMSequence(Options options, String sequenceKey, String serverSequenceId, boolean throwExceptionOnFailure) throws Exception {
		boolean isException = false;
		try {
			initializeClient(options);
			try {
				ISRMSequenceHelper.closeSequence(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());
				//check if any msgs failed to go. 
				checkLastSendError(serverSequenceId);
			} catch (AxisFault fault) {
				handleSandeshaFault(fault);
			}
		} catch (Exception ex) {
			isException = true;
			if (throwExceptionOnFailure) {
				throw ex;
			}
			convertExceptionToFaultIData(pipeline, ex, false, false);
			extractResponseData(pipeline);
		} finally {
			populateTransportHeadersForSequenceKey(serverSequenceId, isException);
			cleanupClientAndTransport();
		}
	}

	/**
	 * Looks up the sequence's RMS bean in the client Axis2 configuration context and rethrows the
	 * last send error recorded on it. A missing bean, or a bean with no error, counts as success.
	 */
	private void checkLastSendError(String serverSequenceId)
			throws SandeshaException, Exception{
		WebServicesModule wsModule = Server.getWebServicesInjector().getInstance(WebServicesModule.class);
		RMSBean bean = ISRMSequenceHelper.getRMSBeanForSequenceId(serverSequenceId, (ConfigurationContext)wsModule.getClientAxisConfigContext());
		if (bean != null) {
			Exception ex = bean.getLastSendError();
			if(ex != null) {
				throw ex;
			}
		}
	}


	/**
	 * Copies the transport headers of the message context tied to the server sequence id into
	 * transportInfo in the pipeline. A missing context leaves the pipeline unchanged, and lookup
	 * failures are only logged, so the callers' cleanup still runs.
	 */
	private void populateTransportHeadersForSequenceKey(
			String serverSequenceId, boolean isException) {
		try {
			MessageContext msgContext = ISRMSequenceHelper.getMessageContextForServerSequenceId(serverSequenceId, null, true);
			if (msgContext != null) {
				populateTransportHeaders(pipeline, new WSStackUtils.PropertyAccessor(msgContext), isException, false);
			}
		} catch (AxisFault e) {
			JournalLogger.logError(9998, 77, e);
		}  
	}

	/**
	 * Same flow as closeRMSequence, but it terminates the sequence and passes the caller options'
	 * timeout in milliseconds to the helper.
	 */
	public void terminateRMSequence(Options options, String sequenceKey, String serverSequenceId, boolean throwExceptionOnFailure) throws Exception{
		  boolean isException = false;
		  try {
			  initializeClient(options);
			  try {
				  ISRMSequenceHelper.terminateSequence(wsStaxClient, options.getTimeOutInMilliSeconds(), sequenceKey, opts.getToEPR().getAddress());
				  //check if any msgs failed to go. 
				  checkLastSendError(serverSequenceId);
			  } catch (AxisFault fault) {
				  handleSandeshaFault(fault);
			  }
		  } catch (Exception ex) {
			  isException = true;
			  if (throwExceptionOnFailure) {
				  throw ex;
			  }
			  convertExceptionToFaultIData(pipeline, ex, false, false);
			  extractResponseData(pipeline);
		  } finally {
			  populateTransportHeadersForSequenceKey(serverSequenceId, isException);
			  cleanupClientAndTransport();
		  }
	  }

	  /**
	   * Same flow as closeRMSequence, but it waits for the sequence to complete, with waitTime
	   * passed to the helper, before checking for send errors.
	   */
	  public void waitUntilRMSequenceCompleted(Options options, String sequenceKey, String serverSequenceId, long waitTime, boolean throwExceptionOnFailure) throws Exception{
		  boolean isException = false;
		  try {
			  initializeClient(options);
			  try {
				  ISRMSequenceHelper.waitUntilSequenceCompleted(wsStaxClient, sequenceKey, opts.getToEPR().getAddress(), waitTime);
				  //check if any msgs failed to go. 
				  checkLastSendError(serverSequenceId);
			  } catch (AxisFault fault) {
				  handleSandeshaFault(fault);
			  }
		  } catch (Exception ex) {
			  isException = true;
			  if (throwExceptionOnFailure) {
				  throw ex;
			  }
			  convertExceptionToFaultIData(pipeline, ex, false, false);
			  extractResponseData(pipeline);
		  } finally {
			  populateTransportHeadersForSequenceKey(serverSequenceId, isException);
			  cleanupClientAndTransport();
		  }
	  }

	  /**
	   * Marks the call as faulted. A SandeshaException whose cause is an AxisFault is unwrapped so
	   * the inner fault is reported. The fault is then converted with the sender fault code of the
	   * resolved SOAP version, and the result is always thrown.
	   */
	  private void handleSandeshaFault(AxisFault fault) throws AxisFault {
		  this.fault = true;

		  if (fault instanceof SandeshaException) {
			  Throwable cause = fault.getCause();
			  if (cause instanceof AxisFault) {
				  fault = (AxisFault) cause;
			  }
		  }

		  fault = WSSecurityUtil.createAxisFaultForRampartException(
				  fault, isSOAPVesrion_1_2 ? SOAP12Version.getSingleton().getSenderFaultCode()
						  : SOAP11Version.getSingleton().getSenderFaultCode());

		  throw fault;
	  }

	  /**
	   * Same flow as closeRMSequence, but it sends an acknowledgement request for the sequence.
	   */
	  public void sendRMAcknowledgementRequest(Options options, String sequenceKey, String serverSequenceId, boolean throwExceptionOnFailure) throws Exception{
		  boolean isException = false;
		  try {
			  initializeClient(options);
			  try {
				  ISRMSequenceHelper.sendAcknowledgementRequest(wsStaxClient, sequenceKey, opts.getToEPR().getAddress());
				  //check if any msgs failed to go. 
				  checkLastSendError(serverSequenceId);
			  } catch (AxisFault fault) {
				  handleSandeshaFault(fault);
			  }
		  } catch (Exception ex) {
			  isException = true;
			  if (throwExceptionOnFailure) {
				  throw ex;
			  }
			  convertExceptionToFaultIData(pipeline, ex, false, false);
			  extractResponseData(pipeline);
		  } finally {
			  populateTransportHeadersForSequenceKey(serverSequenceId, isException);
			  cleanupClientAndTransport();
		  }
	  }


	  /**
	   * Builds the client for a normal invoke and fills its options. The order matters:
	   * createStaxClient provides opts; setEndpointAlias must run before
	   * resolveEndpointURLAndHTTPProxy, which uses the alias and sets the HTTPS flag; and both
	   * must run before setWSAuthInfo. The endpoint URL becomes the target before the addressing
	   * options, which may replace it with a To address.
	   */
	  private void initializeClient()
			  throws ServerException, NSException, WSClientException, AxiomCoderException {

		  // auth is read first because setWSAuthInfo takes it as pipeline-level credentials, which
		  // override those of an alias.
		  IData authInfoData = null;
		  if (pipelineCursor.first("auth")) {
			  authInfoData = (IData) pipelineCursor.getValue();
		  }

		  // Sequence-control instances have no operation name, so operation stays null and is
		  // stored as a null option.
		  if (null != operationName && null != binder) {
			  operation = binder.getOperation(operationName);
		  }

		  // Must precede setAddressingOptions, which resolves the addressing role against this
		  // SOAP version flag.
		  resolveSOAPVersion();


		  createStaxClient();

		  // opts comes from the client just created, so every option set below applies to that
		  // client.
		  opts = wsStaxClient.getWSOptions();

		  setEndpointAlias();

		  resolveEndpointURLAndHTTPProxy();

		  HttpTransportProperties.Authenticator authenticator = setWSAuthInfo(authInfoData, opts);

		  opts.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);


		  /** Resolved endpoint information	 */
		  if(aliasEndpoint!=null) {
			  opts.setProperty("$IS.ENDPOINT.ALIAS.NAME",aliasEndpoint.getAliasName());
		  }
		  ClientSecurityCredentials clientSecCreds = new ClientSecurityCredentials();

		  // Client key material from setWSAuthInfo is passed on in two forms: the key-and-cert
		  // object alone, and a credentials object that also carries the key store and key aliases
		  // when those were used.
		  if(kac!=null) {
			  opts.setProperty("$IS.HTTPS.KEY.AND.CERT",kac);
			  clientSecCreds.setKeyAndCert(kac);
		  }
		  if(keyStoreAlias!=null) {
			  clientSecCreds.setKeystoreAlias(keyStoreAlias);
			  clientSecCreds.setKeyAlias(keyAlias);
		  }
		  if(kac!=null || keyStoreAlias!=null) {
			  opts.setProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS", clientSecCreds);
		  }



		  // The descriptor, binder and operation, and their names where present, are made
		  // available as option properties to code that reads these options.
		  opts.setProperty("$IS.WSD", wsd);
		  opts.setProperty("$IS.BINDER", binder);
		  opts.setProperty("$IS.OPERATION", operation);


		  if(wsd != null) {
			  opts.setProperty("$IS.WSD.NAME", wsd.getNSName().getFullName());
		  }
		  if(binder != null)
			  opts.setProperty("$IS.BINDER.NAME", binder.getBinderName());
		  if(operation != null)
			  opts.setProperty("$IS.OPERATION.NAME", operation.getOperationName());

		  // When rpcMethod is present, its namespaceName and localName fields give the RPC method
		  // QName; otherwise a null name is stored.
		  com.wm.util.QName rpcMethodName = null;
		  if (pipelineCursor.first("rpcMethod")) {
			  IData rpcMethod = (IData) pipelineCursor.getValue();
			  if (rpcMethod != null) {
				  IDataCursor methodCursor = rpcMethod.getCursor();
				  rpcMethodName = com.wm.util.QName.create(
						  (String) IDataUtil.get(methodCursor, "namespaceName"),
						  (String) IDataUtil.get(methodCursor, "localName"));
			  }
		  }

		  opts.setProperty("$IS.RPC.METHOD.NAME", rpcMethodName);

		  // The pipeline is exposed as servicePipeline only when the descriptor has handlers
		  // configured.
		  if(wsd.getHandlers() != null && wsd.getHandlers().length > 0) {	
			  opts.setProperty("servicePipeline", pipeline);
		  }


		  // jsseEnabledProtocols is forwarded only when it is present in the pipeline.
		  if (pipeline != null) {
			  IDataMap pipe = new IDataMap(pipeline); 
			  String jsseEnabledProtocols = pipe.getAsString("jsseEnabledProtocols", null); 
			  if(jsseEnabledProtocols!= null) {
				  opts.setProperty("is_jsseEnabledProtocols", jsseEnabledProtocols);
			  }
		  }
		  setTimeoutOption(pipelineCursor, opts);

		  // The pipeline's encoding input, which may be null, becomes the character-set option.
		  opts.setProperty("CHARACTER_SET_ENCODING", 
				  IDataUtil.getString(pipelineCursor, "encoding"));

		  // SOAP faults come back as responses rather than as exceptions; invokeWebService reads
		  // them through the inbound context's fault flag.
		  opts.setExceptionToBeThrownOnSOAPFault(false);

		  // The fresh TransportInfoBean gives setResponseHeaders a fallback source of status and
		  // headers when the message context has none.
		  setTransportHeaders(pipelineCursor, opts);
		  opts.setProperty("$IS.TRANSPORT.INFO.BEAN",new TransportInfoBean());

		  // WS-Security configuration is applied only when the rampart module is engaged on the
		  // client.
		  if (wsStaxClient.isEngaged("rampart")) {
			  WSSecurityUtil.applySecurityConfiguration(new WSStackUtils.PropertyAccessor(opts), pipeline, wsd, aliasEndpoint, false);
		  }

		  // The resolved endpoint URL becomes the default target. setAddressingOptions below may
		  // replace it with an explicit To address.
		  opts.setTo(new WSEndpointReferenceImpl(endPointURL));

		  // The engagement flags are read once the client exists, and invokeWebService reads them
		  // again after sending.
		  isAddressingEngaged = wsStaxClient.isEngaged("addressing");

		  if (isAddressingEngaged) {
			  setAddressingOptions();
		  }

		  // Sandesha2 options are set only when the sandesha2 module is engaged.
		  isReliableMessagingEngaged = wsStaxClient.isEngaged("sandesha2");

		  if (isReliableMessagingEngaged) {
			  setReliableMessagingOptions();
		  }

	  }

	  /**
	   * Works out the final endpoint URL. A blank URL falls back to the binder's port address. An
	   * alias with HTTP transport info then replaces the host and port, passing -1 when the alias
	   * has no port, and its proxy alias, if any, is stored as an option.
	   */
	  private void resolveEndpointURLAndHTTPProxy() throws ServerException {

		  if(Strings.isBlank(endPointURL) && binder!=null) {
			  endPointURL=binder.getPortAddress(); 
		  }

		  // get the uri from the alias
		  try {

			  if (null != aliasEndpoint) {
				  WSEndpoint.TransportInfo tInfo = aliasEndpoint.getTransportInfo();
				  if (tInfo instanceof WSEndpoint.HTTPTransportInfo) {
					  WSEndpoint.HTTPTransportInfo httpInfo = (WSEndpoint.HTTPTransportInfo)tInfo;
					  String aliasHost = httpInfo.getHost();
					  String aliasPort = httpInfo.getPort();
					  int port = (aliasPort == null)?-1:Integer.parseInt(aliasPort);
					  endPointURL = URIParser.replaceHostAndPort(endPointURL,aliasHost,port);

					  String proxyAlias = httpInfo.getProxyAlias(); // get proxy alias

					  if(null != proxyAlias) {
						  opts.setProperty("proxyAlias", proxyAlias);
					  }
				  }
			  }
		  } catch (URISyntaxException e) {
			  throw new ServerException(e);
		  }

		  // The check is case-sensitive and applies to the final URL after alias substitution.
		  // setWSAuthInfo uses this flag to decide whether to load client keys.
		  if(endPointURL.startsWith("https"))
			  isHTTPSRequest = true;
	  }

	  /**
	   * Creates the stack client for the descriptor's service and the binder's port. The service
	   * QName is the descriptor's external name or, failing that, the service in the cached
	   * definition that contains the binder's port and binding. When the descriptor has external
	   * WSDL sources, import and schema resolvers over those sources are passed along; otherwise
	   * only the cached definition is used.
	   */
	  private void createStaxClient() throws NSException, WSClientException {

		  serviceQName = wsd.getExternalServiceName();
		  Definition cachedDefinition = wsd.getCachedDefinition(false);

		  if (serviceQName == null) {
			  serviceQName = JavaxWSDLUtils.getServiceWithPortAndBinding(
					  cachedDefinition, binder.getPortName(), binder.getBindingName());
		  }

		  WSDLSource[] wsdlSources = wsd.getExternalWSDLSources();

		  WebServicesModule wsModule = Server.getWebServicesInjector().getInstance(WebServicesModule.class);
		  if (wsdlSources != null && wsdlSources.length > 0) {
			  ISImportsResolver importsResolver = new ISImportsResolver(wsdlSources);
			  WSStackDeploymentUtils.ISSchemaResolver schemaResolver = new WSStackDeploymentUtils.ISSchemaResolver(wsdlSources);

			  wsStaxClient = (IWSStaxClient) ((AbstractClientFactory) wsModule.getAxisClientFactory()).newClient(
					  "com.zallador.wsstack.client.impl.WSStaxClientImpl", cachedDefinition,
					  importsResolver, schemaResolver, serviceQName, binder.getPortName(), wsModule.getAxisRepoPath());
		  } else {
			  wsStaxClient = (IWSStaxClient) ((AbstractClientFactory) wsModule.getAxisClientFactory()).newClient(
					  "com.zallador.wsstack.client.impl.WSStaxClientImpl", cachedDefinition,
					  serviceQName, binder.getPortName(), wsModule.getAxisRepoPath());
		  }
	  }


	  /**
	   * Variant used by the sequence-control methods. The caller supplies Axis2 Options, and there
	   * is no pipeline auth: setWSAuthInfo gets null input and null options, so it cannot set a
	   * Kerberos header. Alias and key settings are written straight to those Options. opts wraps
	   * them once so the proxy alias can be set, then again after createStaxClient, and is
	   * installed on the client.
	   */
	  private void initializeClient(Options options) throws ServerException, NSException, WSClientException, AxiomCoderException {

		  resolveSOAPVersion();

		  setEndpointAlias();

		  opts = new ISWSOptionsImpl(options);
		  resolveEndpointURLAndHTTPProxy();

		  HttpTransportProperties.Authenticator authenticator = setWSAuthInfo(null, null);

		  options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);

		  /** Resolved endpoint information	 */
		  if(aliasEndpoint!=null) {
			  options.setProperty("$IS.ENDPOINT.ALIAS.NAME",aliasEndpoint.getAliasName());
		  }
		  ClientSecurityCredentials clientSecCreds = new ClientSecurityCredentials();

		  if(kac!=null) {
			  options.setProperty("$IS.HTTPS.KEY.AND.CERT",kac);
			  clientSecCreds.setKeyAndCert(kac);
		  }
		  if(keyStoreAlias!=null) {
			  clientSecCreds.setKeystoreAlias(keyStoreAlias);
			  clientSecCreds.setKeyAlias(keyAlias);
		  }
		  if(kac!=null || keyStoreAlias!=null) {
			  options.setProperty("$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS", clientSecCreds);
		  }


		  createStaxClient();
		  // The same caller Options are wrapped again and installed with setOptions, so the new
		  // client sends with them.
		  opts = new ISWSOptionsImpl(options);
		  wsStaxClient.setOptions(opts);
		  opts.setProperty("$IS.TRANSPORT.INFO.BEAN", new TransportInfoBean());

		  isAddressingEngaged = wsStaxClient.isEngaged("addressing");
		  isReliableMessagingEngaged = wsStaxClient.isEngaged("sandesha2");


		  // Moves the shared pipeline cursor forward looking for a Kerberos key and records
		  // whether one was found.
		  isKerberos = pipelineCursor.next("Kerberos");

	  }

	  /**
	   * The request envelope decides the SOAP version when it is present. Otherwise only the exact
	   * binder protocol string "SOAP 1.2 Protocol" selects 1.2.
	   */
	  private void resolveSOAPVersion() {
		  if(null != soapRequest) {
			  isSOAPVesrion_1_2 = WSStackUtils.isSOAPVersion_1_2(soapRequest);
		  } else {
			  isSOAPVesrion_1_2 = "SOAP 1.2 Protocol".equals(binder.getSOAPProtocol());
		  }
	  }


	  /**
	   * Fills Sandesha2 options from the pipeline's reliableMessagingProperties. The spec version
	   * is always set; the other options are set only when present and non-blank.
	   */
	  private void setReliableMessagingOptions() throws ValidationException {

		  opts.setProperty("Sandesha2RMSpecVersion", "Spec_2007_02");
		  IData reliableMessageData = IDataUtil.getIData(pipelineCursor, "reliableMessagingProperties");

		  if (reliableMessageData != null) {
			  IDataMap reliableMessageDatamap = new IDataMap(reliableMessageData);

			  // isLastMessage is forwarded only when present, as the string "true" or "false".
			  if (reliableMessageDatamap.get("isLastMessage") != null) {
				  boolean isLastMessage = reliableMessageDatamap.getAsBoolean("isLastMessage");
				  opts.setProperty("Sandesha2LastMessage", 
						  String.valueOf(isLastMessage));
			  }

			  String sequenceKey = reliableMessageDatamap.getAsString("sequenceKey", null);
			  if(!Strings.isBlank(sequenceKey)) {
				  // strip surrounding white space from the key value
				  sequenceKey = sequenceKey.trim();
				  // The trimmed key is checked against a length of 32. A failing check throws
				  // ValidationException out of client initialisation.
				  ValidationsUtil.validateForLength("sequenceKey", sequenceKey, 32);
				  opts.setProperty("Sandesha2SequenceKey", sequenceKey);
			  } 


			  // Unlike createRMSequence, this reads acksTo from inside
			  // reliableMessagingProperties.
			  String ackToAddress = (String)IDataWmPathProcessor.getNode(reliableMessageData, "acksTo/address/value");

			  if (!Strings.isBlank(ackToAddress)) {
				  opts.setProperty("Sandesha2AcksTo", ackToAddress);
			  }

			  // messageNumber arrives as a string and is passed on as a Long; for example, "7"
			  // becomes 7L. A value that does not parse leaves the option unset.
			  String messageNumber = reliableMessageDatamap.getAsString("messageNumber", null);

			  if(!Strings.isBlank(messageNumber)) {
				  try {
					  opts.setProperty("Sandesha2MessageNumber", Long.valueOf(messageNumber));
				  } catch (NumberFormatException e) {
				  }
			  }
		  }

	  }


	  /**
	   * Sets the addressing version for the descriptor and always requests optional headers
	   * without replacing existing addressing headers. For descriptors at 9.0 or above, each
	   * property is taken from the pipeline's messageAddressingProperties first and filled from
	   * the alias only where still missing; an endpoint reference counts only if it has an
	   * address. Example: if the pipeline gives replyTo and the alias gives replyTo and faultTo,
	   * replyTo comes from the pipeline and faultTo from the alias.
	   */
	  private void setAddressingOptions() throws ServerException, AxiomCoderException {

		  ISAddressingHelper.setAddressingVersion(opts, wsd);

		  opts.setProperty("includeOptionalHeaders", Boolean.TRUE.toString());
		  opts.setProperty("ReplaceAddressingHeaders", Boolean.FALSE.toString());

		  //go through all the basic messageAddressingProperties and override these in opts if required.
		  if (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._9_0)) {
			  String mustUnderstand = null; 
			  String role = null;
			  IWSEndpointReference to = null;
			  IWSEndpointReference from = null;
			  IWSEndpointReference replyTo = null;
			  IWSEndpointReference faultTo = null;

			  IData addressingData = IDataUtil.getIData(pipelineCursor, "messageAddressingProperties");

			  // An empty messageAddressingProperties document is treated like an absent one,
			  // because first() finds nothing in it.
			  if (addressingData != null && addressingData.getCursor().first()) {
				  IDataMap addressingDataMap = new IDataMap(addressingData);
				  opts.setMessageId(addressingDataMap.getAsNonEmptyString("messageID"));
				  WSEndpoint.MessageAddressingProperties messageAddressingProperties = new WSEndpoint.MessageAddressingProperties(addressingData, WSEndpoint.WSEndpointAliasType.CONSUMER);
				  mustUnderstand = messageAddressingProperties.getMustUnderstand();
				  role = messageAddressingProperties.getSOAPRole();

				  if (null != messageAddressingProperties.getTo() && null != messageAddressingProperties.getTo().getAddress()) {
					  to = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getTo());
				  } 
				  if (null != messageAddressingProperties.getFrom() && null != messageAddressingProperties.getFrom().getAddress()) {
					  from = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFrom());
				  } 
				  if (null != messageAddressingProperties.getReplyTo() && null != messageAddressingProperties.getReplyTo().getAddress()) {
					  replyTo = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getReplyTo());
				  }  
				  if (null != messageAddressingProperties.getFaultTo() && null != messageAddressingProperties.getFaultTo().getAddress()) {
					  faultTo = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFaultTo());
				  } 				

			  }

			  // The alias is consulted only to fill gaps, so any value taken from the pipeline
			  // above is never overwritten.
			  if (null != aliasEndpoint && null != aliasEndpoint.getMessageAddressingProperties()) {
				  WSEndpoint.MessageAddressingProperties messageAddressingProperties = aliasEndpoint.getMessageAddressingProperties();
				  if (null == mustUnderstand) {
					  mustUnderstand = messageAddressingProperties.getMustUnderstand();
				  }
				  if (null == role) {
					  role = messageAddressingProperties.getSOAPRole();

				  }
				  if (null == to 	&& null != messageAddressingProperties.getTo() && null != messageAddressingProperties.getTo().getAddress()) {
					  to = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getTo());
				  }  
				  if (null == from 	&& null != messageAddressingProperties.getFrom() && null != messageAddressingProperties.getFrom().getAddress()) {
					  from = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFrom());
				  }  
				  if (null == replyTo 	&& null != messageAddressingProperties.getReplyTo() && null != messageAddressingProperties.getReplyTo().getAddress()) {
					  replyTo = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getReplyTo());
				  }
				  if (null == faultTo 	&& null != messageAddressingProperties.getFaultTo() && null != messageAddressingProperties.getFaultTo().getAddress()) {
					  faultTo = ISAddressingHelper.createWSEndpointReference(messageAddressingProperties.getFaultTo());
				  }
			  }

			  if (null != mustUnderstand) {
				  opts.setProperty("addMustUnderstandToAddressingHeaders", mustUnderstand);
			  }

			  // The role is resolved for the SOAP version even when neither source gave one. The
			  // option is set only if the result is non-null.
			  role = HandlerUtil.resolveActorValue(role, isSOAPVesrion_1_2);
			  if (null != role) {
				  opts.setProperty("wsaddressingRole", role);
			  }

			  // A To address set here replaces the endpoint URL target set earlier in
			  // initializeClient.
			  if (null != to) {
				  opts.setTo(to);
			  }
			  if (null != from) {
				  opts.setFrom(from);
			  }
			  if (null != replyTo) {
				  opts.setReplyTo(replyTo);
			  }
			  if (null != faultTo) {
				  opts.setFaultTo(faultTo);
			  }
		  }
	  }



	  /**
	   * Copies the pipeline's transportHeaders into HTTP headers on the options. Each value must
	   * be a String or null; otherwise a ServerException names the key. A null Content-type or
	   * SOAPAction becomes an empty string. A User-Agent key in any case, with a value, is sent
	   * under the single spelling "User-agent". Other null values are passed through as null.
	   */
	  private void setTransportHeaders(IDataCursor id, IWSOptions opts) throws ServerException { 

		  IData headers = null;
		  if (id.first("transportHeaders")) {
			  headers = (IData) id.getValue();
		  }

		  if(headers != null) {
			  IDataCursor headerCursor = headers.getCursor();
			  while(headerCursor.next()) {
				  String key = headerCursor.getKey();
				  Object valueObj = headerCursor.getValue();
				  if(valueObj != null && !(valueObj instanceof String)) {
					  throw new ServerException(WebServiceStackExceptionBundle.class,
							  WebServiceStackExceptionBundle.INVALID_HEADER_TYPE, "", key);				
				  }

				  String value = (String) valueObj;				
				  if("Content-type".equalsIgnoreCase(key) && value == null) {
					  value = "";
				  }

				  if("SOAPAction".equalsIgnoreCase(key) && value == null) {
					  value = "";
				  }

				  if ("User-Agent".equalsIgnoreCase(key) && value != null) {
					  opts.setHttpHeader("User-agent", value);
				  } else {
					  opts.setHttpHeader(key, value);
				  }
			  }
		  }			
	  }

	  /**
	   * Sets the request and connect timeouts in milliseconds. A pipeline timeout is used as
	   * given, so it is already in milliseconds. Without one, watt.server.SOAP.request.timeout is
	   * read, then watt.net.timeout (default 300) if the first is -1, and the result is read as
	   * seconds and multiplied by 1000. Example: with neither property set, 300 * 1000 = 300000
	   * ms; a pipeline "5000" gives 5000 ms. A non-numeric value sets no timeout.
	   */
	  private void setTimeoutOption(IDataCursor id, IWSOptions opts) {
		  String timeout = (String) IDataUtil.get(id, "timeout");
		  try {
			  if (timeout == null || timeout.trim().length() == 0) {
				  timeout = Config.getProperty("-1", "watt.server.SOAP.request.timeout");
				  if (timeout.equals("-1")) {
					  timeout = Config.getProperty("300", "watt.net.timeout");
				  }
				  timeout = Integer.toString(Integer.parseInt(timeout) * 1000);
			  } else {
				  timeout = Integer.toString(Integer.parseInt(timeout));
			  }
		  } catch (NumberFormatException e) {
			  timeout = null;
		  }

		  if (timeout != null) {
			  opts.setTimeoutMs(Long.valueOf(timeout));
			  opts.setProperty("connectTimeout", timeout);		
		  }
	  }


	  /**
	   * Builds messageAddressingInfo from the request context's addressing properties, and from
	   * the response's too when the response context is a different object whose
	   * IsAddressingProcessed property is true. Nothing is written when neither applies, so an
	   * existing pipeline value is kept.
	   */
	  public static void addMessageAddressingInfoToPipeline(IData pipeline, AdapterContext requestAdapterContext, AdapterContext responseAdapterContext) throws ServiceException {

		  IDataMap messageAddressingInfo = new IDataMap();

		  MessageContext requestContext = null;

		  if (requestAdapterContext != null) {

			  requestContext = ((AdapterContextImpl)requestAdapterContext).getInternalMessageContext();
			  if (null != requestContext) {
				  messageAddressingInfo.put("requestMessageAddressingProperties", new Axis2ContextServices().getMessageAddressingProperties(requestContext));
			  }
		  }

		  if (responseAdapterContext != null) {
			  MessageContext responseContext = ((AdapterContextImpl)responseAdapterContext).getInternalMessageContext();
			  if(null != responseContext) {

				  // The request and response contexts can be the same object; in that case only
				  // the request properties are reported.
				  if (requestContext != responseContext) {
					  Boolean processedAddressingHeaders = (Boolean)responseContext.getProperty("IsAddressingProcessed");
					  if (processedAddressingHeaders != null && processedAddressingHeaders) {
						  messageAddressingInfo.put("responseMessageAddressingProperties", new Axis2ContextServices().getMessageAddressingProperties(responseContext));
					  }
				  }
			  }
		  }

		  if(!messageAddressingInfo.isEmpty()) {
			  IDataUtil.put(pipeline.getCursor(), "messageAddressingInfo", messageAddressingInfo.getIData());
		  }
	  }

	  /**
	   * Runs setResponseHeaders into a scratch document, then copies requestLines and lines to
	   * transportInfo/requestHeaders and transportInfo/responseHeaders. Those two documents are
	   * always created, so they are always copied. Status and statusMessage are copied only when
	   * non-null.
	   */
	  public static void populateTransportHeaders(IData pipeline,WSStackUtils.PropertyAccessor propertyAccessor, 
			  boolean isException, boolean isPerformingResponseProcessing) {

		  IData transportHeaders = IDataFactory.create();
		  IDataCursor transportHeadersCursor = transportHeaders.getCursor();
		  setResponseHeaders(propertyAccessor, transportHeadersCursor, isException, isPerformingResponseProcessing);
		  transportHeadersCursor.destroy();

		  IData requestHeaders = (IData)IDataWmPathProcessor.getNode(transportHeaders,
				  "header/requestLines");
		  if (requestHeaders != null) {
			  IDataWmPathProcessor.putNode(pipeline, requestHeaders, "transportInfo/requestHeaders");
		  }

		  IData responseHeaders = (IData)IDataWmPathProcessor.getNode(transportHeaders,
				  "header/lines");
		  if (responseHeaders != null) {
			  IDataWmPathProcessor.putNode(pipeline, responseHeaders, "transportInfo/responseHeaders");
		  }

		  Object status = IDataWmPathProcessor.getNode(transportHeaders,
				  "header/status");
		  if (status != null) {
			  IDataWmPathProcessor.putNode(pipeline, status,
					  "transportInfo/status");
		  }

		  Object statusMessage = IDataWmPathProcessor.getNode(transportHeaders,
				  "header/statusMessage");
		  if (statusMessage != null) {
			  IDataWmPathProcessor.putNode(pipeline, statusMessage,
					  "transportInfo/statusMessage");
		  }
	  }

	  /**
	   * Puts the request and response transport headers, the status and the status message
	   * under "header" at the given cursor.
	   * @param propertyAccessor interface to get the message context or options properties
	   */
	  public static void setResponseHeaders(WSStackUtils.PropertyAccessor propertyAccessor, IDataCursor id, 
			  boolean isException, boolean isPerformingResponseProcessing) {		

		  // Together with its javadoc, this method fills in "header"; the rules below say where
		  // each part comes from.
		  Map<?, ?> requestHeaders = null;
		  Map<?, ?> responseHeaders = null;

		  // Properties of the message context or options come first. The TransportInfoBean is the
		  // fallback for the headers map, the status code and the status message.
		  Object transportHeaders = propertyAccessor.getProperty(MessageContext.TRANSPORT_HEADERS);

		  TransportInfoBean transportInfoBean = (TransportInfoBean)
				  propertyAccessor.getProperty("$IS.TRANSPORT.INFO.BEAN");

		  // The headers map may carry the request headers nested under the
		  // WM_RESPONSE_TRANSPORT_HEADERS_MAP key. That entry is removed from the map itself, so
		  // it does not appear among the response lines, and a second call on the same map finds
		  // no request headers.
		  if (null != transportHeaders) {
			  responseHeaders = (Map<?, ?>) transportHeaders;
			  requestHeaders = (Map<?, ?>) responseHeaders.remove(
					  "WM_RESPONSE_TRANSPORT_HEADERS_MAP");

		  } else if(null != transportInfoBean) {

			  transportHeaders = transportInfoBean.getTransportHeadersMap();

			  if (null != transportHeaders) {
				  responseHeaders = (Map<?, ?>) transportHeaders;
				  requestHeaders = (Map<?, ?>) responseHeaders.remove(
						  "WM_RESPONSE_TRANSPORT_HEADERS_MAP");
			  }
		  }

		  Integer rspCode = (Integer) propertyAccessor.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		  if (rspCode == null && transportInfoBean != null) {
			  rspCode = transportInfoBean.getTransportStatus();
		  }

		  String rspMsg = (String) propertyAccessor.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
		  if (rspMsg == null && transportInfoBean != null) {
			  rspMsg = transportInfoBean.getTransportStatusMessage();
		  }

		  // On an exception with no HTTP status, the status becomes 900. The message is filled
		  // only if none was found, with wording that depends on whether the response was being
		  // processed. Example: a failure before any reply gives status "900" with "Error occurred
		  // while preparing SOAP request".
		  if (isException) {
			  if (rspCode == null) {
				  // default transport code and message
				  rspCode = 900;
				  if (rspMsg == null) {
					  if(isPerformingResponseProcessing) {
						  rspMsg = "Error occurred while processing SOAP response";
					  } else {
						  rspMsg = "Error occurred while preparing SOAP request";
					  }
				  }
			  }
		  }

		  IData lines = IDataFactory.create();
		  IDataCursor cur = lines.getCursor();

		  if (null != responseHeaders) {
			  //copy these to the lines idata
			  if (responseHeaders instanceof CommonsTransportHeaders) {
				  CommonsTransportHeaders commonsTransportHeaders = (CommonsTransportHeaders) responseHeaders;
				  for (Object key : commonsTransportHeaders.keySet()) {
					  if(null != key) {
						  Object value = commonsTransportHeaders.getAll(key);
						  if(value instanceof List<?>) {
							  List<?> obj = (List<?>) value;
							  for(Object o : obj) {
								  cur.insertAfter(key.toString(), o);
							  }
						  } else {
							  IDataUtil.put(cur, key.toString(), value);
						  }
					  }

				  }
			  } else {
				  for (Object key : responseHeaders.keySet()) {
					  if (null != key) {
						  Object value = responseHeaders.get(key);
						  IDataUtil.put(cur, key.toString(), value);
					  }					
				  }
			  }
		  }

		  //do the same for request headers
		  IData requestLines = IDataFactory.create();
		  cur = requestLines.getCursor();
		  if (null != requestHeaders) {
			  //copy these to the lines idata
			  for (Object key : requestHeaders.keySet()) {
				  Object value = requestHeaders.get(key);
				  if (null != key) {
					  IDataUtil.put(cur, key.toString(), value);
				  }					
			  }
		  }

		  cur.destroy();

		  //insert the lines now
		  IData iheaders = IDataFactory.create(new Object[][] {
				  {"requestLines", requestLines},
				  {"lines", lines},
				  {"status", (rspCode == null) ? null : rspCode.toString()},
				  {"statusMessage", rspMsg}});

		  // All four parts are written under "header", replacing any existing header. status is
		  // the code as a string, or null when no code was found.
		  IDataUtil.put(id, "header", iheaders);
	  }

	  /**
	   * True once the inbound context has reported a fault, or once a fault was caught during
	   * invoke or sequence handling.
	   */
	  public boolean hasFault() {
		  return fault;
	  }

	  /**
	   * Null for exchanges with no inbound message, and for failures that happen before a response
	   * or fault envelope was obtained.
	   */
	  public SOAPEnvelope getResponseEnvelope() {
		  return responseEnvelope;
	  }


	  /**
	   * Releases the stack client. cleanupTransport runs even if cleanup throws, and a
	   * WSClientException from either call is only logged. Before any client exists, nothing is
	   * done.
	   */
	  public void cleanupClientAndTransport() {
		  try {
			  if (wsStaxClient != null) {
				  try {
					  wsStaxClient.cleanup();
				  } finally {
					  wsStaxClient.cleanupTransport();
				  }
			  }
		  } catch (WSClientException e) {
			  JournalLogger.logError(9998, 77, e);
		  }
	  }

	  /**
	   * Collects HTTP credentials, Kerberos settings and TLS client keys, and returns a preemptive
	   * authenticator. Pipeline auth wins over the alias: a top-level user and pass are used as
	   * given, and only without a top-level user is auth/transport read. The alias then fills a
	   * blank user (with its password) and a blank auth type. For HTTPS, client keys come from the
	   * first available of: the transport key store alias, transport key bytes, the alias key
	   * store, and credentials on the current invoke state.
	   */
	  private HttpTransportProperties.Authenticator setWSAuthInfo(IData aut, IWSOptions opts) throws ServerException {

		  String keystoreAliasFromEndpoint = null;
		  String privateKeyAliasFromEndpoint = null;

		  String transportUser = null;
		  String transportPass = null;
		  String transportAuthType = null;

		  byte[] transportPrivateKey = null;
		  byte[][] transportCertChain = null;
		  String transportKeyStoreAlias = null;
		  String transportPrivateKeyAlias = null;

		  Object krb = null;
		  // Auth at Transport level, which has precedence over Endpoint
		  if(aut!=null) {
			  transportUser = ValuesEmulator.getString(aut, "user");
			  transportPass = ValuesEmulator.getString(aut, "pass");
			  //get auth info from transport/server
			  IDataCursor autC = aut.getCursor();
			  // Everything below, Kerberos and client certificates included, is read from
			  // auth/transport only when auth has no top-level user.
			  if (transportUser == null) {
				  IData transport = null;
				  if (autC.first("transport")) {
					  transport = (IData) autC.getValue();
				  }

				  if (transport != null) {
					  transportAuthType = ValuesEmulator.getString(transport, "type");
					  transportUser = ValuesEmulator.getString(transport,"user");
					  transportPass = ValuesEmulator.getString(transport,"pass");
					  krb = ValuesEmulator.get(transport,"kerberos");
					  Values kerberosData = null;
					  //Process Kerberos settings 
					  if(krb==null){
						  
						  krb = ValuesEmulator.get(transport,"kerberosSettings");
						  
						  if(krb instanceof IData) {
							  kerberosData = Values.use((IData)krb);
						  } else {
							  kerberosData = (Values)krb;  
						  }
						  
						  validateKerberosSettings(kerberosData); //Validations at runtime
					  }

					  // A Kerberos Authorization header is made only when the auth type is
					  // kerberos, in any case. Success is audited together with the settings,
					  // which never include the password. A missing header or null options is
					  // audited as a failure. An error is audited and rethrown as a
					  // ServiceException.
					  if (null != krb && null!= transportAuthType && "kerberos".equalsIgnoreCase(transportAuthType)) {
						  try {String authHeader = KerberosUtil.getAuthorizationHeader( krb instanceof IData ? Values.use((IData)krb): (Values)krb);
						  if(authHeader!=null && opts!=null) {
							  opts.setHttpHeader("Authorization", authHeader);
							  if (AuditLogManager.isSecurityLogEnabled() && kerberosData!=null) {
								  StringBuffer transportInfoForAudit = new StringBuffer();
								  transportInfoForAudit.append(" Using kerberos credentials at transport level via pipeline. ");
								  transportInfoForAudit = generateKerberosTransportInfo(transportInfoForAudit, kerberosData);  		                		
								  AuditLogManager.securityLog(secEventType, "406", SUCCESS, new Object[] {" { "+transportInfoForAudit.toString()+" }"});
							  }
						  } else {
							  // Kerberos header not set
							  if (AuditLogManager.isSecurityLogEnabled()) {
								  AuditLogManager.securityLog(secEventType, "407", FAILURE);
							  }
						  }
						  } catch (Exception e) {
							  StringBuffer transportInfoForAudit = new StringBuffer();
							  transportInfoForAudit.append(" Error: "+e.getMessage());
							  transportInfoForAudit = generateKerberosTransportInfo(transportInfoForAudit, kerberosData);
							  AuditLogManager.securityLog(secEventType, "409", FAILURE, new Object[] {" { "+transportInfoForAudit.toString()+" }"});
							  throw new ServiceException(e);
						  }


					  }


					  // serverCerts supplies the TLS client key in one of two forms: a
					  // keyStoreAlias and keyAlias pair, or, only when no key store alias is
					  // given, a privateKey byte array with a certChain array of byte arrays. A
					  // value of any other type throws a ServerException.
					  IData serverCerts = null;
					  IDataCursor transportCursor = transport.getCursor();
					  if (transportCursor.first("serverCerts")) {
						  serverCerts = (IData) transportCursor.getValue();
					  }
					  transportCursor.destroy();

					  if (serverCerts != null) {
						  transportKeyStoreAlias = ValuesEmulator.getString(serverCerts,"keyStoreAlias");
						  transportPrivateKeyAlias = ValuesEmulator.getString(serverCerts,"keyAlias");

						  // only if these are not there, we should check privateKey and certChain properties
						  if(transportKeyStoreAlias == null) {
							  Object obj = ValuesEmulator.get(serverCerts,"privateKey");
							  if (obj != null) {		
								  if (!(obj instanceof byte[])) {
									  throw new ServerException("WS_CLIENT_INVALID_PRIVATE_KEY");
								  }		
								  transportPrivateKey = (byte[])obj;
							  }

							  obj = ValuesEmulator.get(serverCerts,"certChain");
							  if (obj != null) {
								  if (!(obj instanceof Object[])) {
									  throw new ServerException("wssClient.WS_CLIENT_INVALID_CERT_CHAIN");
								  }

								  // The chain array is copied element by element so that each
								  // entry's type is checked. For example, an Object[] of two byte
								  // arrays gives a two-entry chain.
								  transportCertChain = new byte[((Object[])obj).length][];
								  int i = 0;
								  for (Object eachElement : (Object[])obj) {
									  if (!(eachElement instanceof byte[])) {
										  throw new ServerException("wssClient.WS_CLIENT_INVALID_CERT_CHAIN");
									  }
									  transportCertChain[i++] = (byte[]) eachElement;
								  }
							  }
						  }
					  }
				  }// transport
			  } // transportUser==null
			  autC.destroy();
		  }

		  // Now, if Aliases are used
		  if ((null != aliasEndpoint) && (null != aliasEndpoint.getTransportInfo())) {
			  if(aliasEndpoint.getTransportInfo().isTransportTypeHTTP()|| aliasEndpoint.getTransportInfo().isTransportTypeHTTPS()) {
				  WSEndpoint.HTTPTransportInfo tInfo = (WSEndpoint.HTTPTransportInfo) aliasEndpoint.getTransportInfo();

				  // A whitespace-only user counts as blank, so the alias user and password replace
				  // it.
				  if(transportUser == null || transportUser.trim().length() == 0) {
					  transportUser = tInfo.getUser();
					  transportPass = tInfo.getPassword();
				  }

				  if (Strings.isBlank(transportAuthType)) {
					  transportAuthType = tInfo.getAuthType();
				  }

				  // Alias Kerberos is used only when the pipeline gave no Kerberos settings and
				  // the alias is a consumer alias with auth type Kerberos. A client principal
				  // password set on the alias replaces the one inside its Kerberos settings.
				  if (null == krb && aliasEndpoint.isConsumerAlias() && "Kerberos".equalsIgnoreCase(tInfo.getAuthType())) {

					  Values kerberosData = null;

					  IData kerberosInfo = tInfo.getKerberosSettings();
					  if (null != kerberosInfo) {
						  String clientPasswordAtTransport = tInfo.getClientPrincipalPwd();

						  IDataMap kerberosMap = new IDataMap(kerberosInfo);
						  kerberosMap.getAsString("clientPassword", "");
						  if (null != clientPasswordAtTransport) {
							  //Use the newly set Password
							  kerberosMap.put("clientPassword", clientPasswordAtTransport);
						  }
						  IData krbInfo = kerberosMap.getIData();                		
						  if (krbInfo instanceof IData) {
							  kerberosData = Values.use(krbInfo);
						  } else {
							  kerberosData = (Values) krbInfo;
						  }
						  validateKerberosSettings(kerberosData); //Validations at runtime
					  } 

					  try {String authHeader = KerberosUtil.getAuthorizationHeader(kerberosData);
					  if(authHeader!=null && opts!=null) {
						  opts.setHttpHeader("Authorization", authHeader);
						  if (AuditLogManager.isSecurityLogEnabled() && kerberosData!=null) {
							  StringBuffer transportInfoForAudit = new StringBuffer();
							  transportInfoForAudit.append(" Using kerberos credentials at transport level via endpoint alias. ");
							  transportInfoForAudit = generateKerberosTransportInfo(transportInfoForAudit, kerberosData);
							  AuditLogManager.securityLog(secEventType, "408", SUCCESS, new Object[] {aliasEndpoint.getAliasName(), " { "+transportInfoForAudit.toString()+" }"});
						  }
					  } else {
						  // Kerberos header not set
						  if (AuditLogManager.isSecurityLogEnabled()) {
							  AuditLogManager.securityLog(secEventType, "407", FAILURE); 
						  }
					  }
					  } catch (Exception e) {
						  StringBuffer transportInfoForAudit = new StringBuffer();
						  transportInfoForAudit.append(" Error:"+e.getMessage());
						  transportInfoForAudit = generateKerberosTransportInfo(transportInfoForAudit, kerberosData);
						  AuditLogManager.securityLog(secEventType, "410", FAILURE, new Object[] {aliasEndpoint.getAliasName(), " { "+transportInfoForAudit.toString()+" }"});
						  throw new ServiceException(e);
					  }


				  }

				  // An HTTPS alias contributes its key store and private key aliases. They are
				  // used only if the pipeline gave neither a key store alias nor key bytes.
				  if(aliasEndpoint.getTransportInfo().isTransportTypeHTTPS()) {
					  // get key/cert/chain for HTTPS
					  WSEndpoint.HTTPSTransportInfo httpsTInfo = (WSEndpoint.HTTPSTransportInfo) tInfo;
					  keystoreAliasFromEndpoint = httpsTInfo.getKeyStoreAlias();
					  privateKeyAliasFromEndpoint = httpsTInfo.getPrivateKeyAlias();
				  }
			  }
		  }

		  // Key selection is skipped entirely for plain HTTP, so kac and the alias fields keep
		  // whatever values they already held.
		  if (isHTTPSRequest) {

			  if (transportKeyStoreAlias != null) {
				  // look for keystore and endpoints from transport
				  if (ISKeyStoreAccessorUtil.isHsm(transportKeyStoreAlias)) {
					  JournalLogger.logError(212, 88);
					  throw new ServerException(B2BCoreMsgBundle.class, "88.212", "");					
				  }
				  KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(transportKeyStoreAlias, transportPrivateKeyAlias);

				  kac = new ISKeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey()); 
				  // Both aliases are kept so that initializeClient also passes them on as client
				  // security credentials.
				  keyStoreAlias = transportKeyStoreAlias;
				  keyAlias = transportPrivateKeyAlias;

			  } else if (transportPrivateKey != null) {
				  // look for pem encoded private key and cert from transport
				  // Create a PrivateKey-X509Chain keypair and create ISKeyAndCert
				  // which is used by iaik

				  PrivateKey privateKey;
				  X509Certificate[] certChain;


				  //Convert the server private key into a RSAPrivateKey object
				  try {
					  // Key and chain parse errors are mapped to separate ServerException
					  // resources: invalid key, invalid certificate, and read failure.
					  privateKey = Util.loadRSAPrivateKey(transportPrivateKey);
				  } catch (InvalidKeyException ikex) {
					  throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_PRIVATE_KEY,
							  null, ikex, new String[]{""});
				  }

				  //Convert the end entity certificates into an X509Certificate chain
				  try {
					  certChain = Util.loadX509Chain(transportCertChain);
				  } catch (CertificateException certEx) {
					  throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_CERTIFICATE,
							  null, certEx, new String[]{""});
				  } catch (IOException ioex) {
					  throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.IO_EXCEPTION_WHILE_READING_KEY_FILE,
							  null, ioex, new String[]{""});
				  }

				  kac = new ISKeyAndCert(certChain, privateKey);

				  // Key bytes from the pipeline have no aliases, so any earlier alias values are
				  // cleared.
				  keyStoreAlias = null;
				  keyAlias = null;

			  } else if ((keystoreAliasFromEndpoint != null)) {
				  // look for keystore and endpoints from Endpoint
				  if (ISKeyStoreAccessorUtil.isHsm(keystoreAliasFromEndpoint)) {
					  JournalLogger.logError(212, 88);
					  throw new ServerException(B2BCoreMsgBundle.class, "88.212", "");					
				  }

				  KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keystoreAliasFromEndpoint, privateKeyAliasFromEndpoint);

				  kac = new ISKeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());

				  keyStoreAlias = keystoreAliasFromEndpoint;
				  keyAlias = privateKeyAliasFromEndpoint;
			  } 

			  // As a last resort, credentials on the current invoke state are used. A non-empty
			  // key store alias and key alias load the entry; otherwise a ready key-and-cert
			  // object is taken if present. The aliases read from the state stay in the fields
			  // even when they are empty.
			  if (kac == null) {
				  // check if client security credentials are set in thread local
				  InvokeState invokeState = InvokeState.getCurrentState();
				  if (invokeState != null ) {
					  ClientSecurityCredentials  creds = InvokeState.getClientSecurityCredentials();
					  if(creds != null) {
						  keyStoreAlias = creds.getKeystoreAlias();

						  keyAlias = creds.getKeyAlias();
						  if(!Strings.isEmpty(keyStoreAlias) && !Strings.isEmpty(keyAlias)) {
							  KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);

							  kac = new ISKeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
						  } else {
							  if(creds.getKeyAndCert() != null) {
								  kac = (ISKeyAndCert)creds.getKeyAndCert();
							  }
						  }
					  }
				  }
			  }
		  }



		  HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
		  List<String> auth = new ArrayList<String>();

		  //pick the authentication scheme, basic by default
		  if("digest".equalsIgnoreCase(transportAuthType)) {
			  auth.add("Digest");
		  } else if("NTLM".equalsIgnoreCase(transportAuthType)) {
			  auth.add("NTLM");
		  } else {
			  auth.add("Basic");
		  }

		  authenticator.setAuthSchemes(auth);
		  authenticator.setUsername(transportUser);
		  authenticator.setPassword(transportPass);
		  authenticator.setPreemptiveAuthentication(true);

		  return authenticator;
	  }

	  /**
	   *  This method generates Kerberos transport information for auditing
	   * @param  transportInfo
	   * @param  kerberosData
	   * @return transportInfo contains Kerberos transport information
	   *
	   */
	  private StringBuffer generateKerberosTransportInfo(StringBuffer transportInfo, Values kerberosData){
		  // Only settings that are present are appended, and no password value is ever added. A
		  // null buffer or null settings returns the buffer unchanged.
		  if (null != transportInfo && null != kerberosData){
			  String jaasContext = kerberosData.getNonEmptyString("jaasContext");
			  if (jaasContext != null) {
				  transportInfo.append(" JAAS Context at transport level: ").append(jaasContext);
			  }
			  String servicePrincipal =kerberosData.getNonEmptyString("servicePrincipal");
			  if (servicePrincipal != null){
				  transportInfo.append("  Service Principal Name at transport level: ").append(servicePrincipal);
			  } 
			  String clientPrincipal = kerberosData.getString("clientPrincipal");
			  if (clientPrincipal != null) {
				  transportInfo.append("  Client Principal at transport level: ").append(clientPrincipal);
			  } 
			  String servicePrincipalForm = kerberosData.getString("servicePrincipalForm");
			  if (servicePrincipalForm != null) {
				  transportInfo.append("  Service Principal Name Form at transport level: ").append(servicePrincipalForm);
			  }	    		
		  }
		  return transportInfo;
	  }

	  private void setEndpointAlias() throws ServerException {
		  // lookup and set WSEndpointAlias if any.
		  if(null != wsd && null != binder) {
			  String endPointAliasStr = IDataUtil.getString(pipelineCursor, "endpointAlias");

			  if(!Strings.isBlank(endPointAliasStr)) {
				  WSEndpoint endPointAlias = null;
				  try{
					  String urlStr = IDataUtil.getString(pipelineCursor, "_url");
					  String transportType;
					  if((null == urlStr) || (urlStr.trim().equals(""))) {
						  transportType = binder.getTransportType().toUpperCase();
					  } else {
						  // A URL with no colon makes substring throw, and a scheme that is not a
						  // transport type name makes valueOf throw. The catch turns both into a
						  // ServerException.
						  int index1 = urlStr.indexOf(":");
						  transportType = urlStr.substring(0, index1).toUpperCase();
					  }

					  endPointAlias =
							  WSEndpointManagerFacade.getConsumerEndpoint(endPointAliasStr, WSEndpoint.TransportInfo.TransportType.valueOf(transportType));

				  } catch (Exception e) {
					  // Every lookup exception is wrapped in a ServerException; a missing alias
					  // and a denied ACL get their own messages below.
					  throw new ServerException(e);
				  }

				  if (null == endPointAlias) {
					  throw new ServerException(SOAPExceptionBundle.class,SOAPExceptionBundle.WS_ENDPOINT_ALIAS_DOES_NOT_EXIST, "", endPointAliasStr);
				  }

				  if (!ACLManager.allow(endPointAlias.getExecuteACL(), InvokeState.getCurrentUser())) {
					  throw new ServerException(SOAPExceptionBundle.class,SOAPExceptionBundle.WS_ENDPOINT_ACCESS_DENIED, "", endPointAliasStr);
				  }

				  aliasEndpoint = endPointAlias;
			  }


			  if ( aliasEndpoint == null) {
				  String aliasName = binder.getPortAlias();
				  try{

					  aliasEndpoint =
							  WSEndpointManagerFacade.getConsumerEndpoint(aliasName, WSEndpoint.TransportInfo.TransportType.valueOf(binder.getTransportType().toUpperCase()));

				  } catch (Exception e) {
					  throw new ServerException(e);
				  }
			  }
		  }
	  }


	  /**
	   * This function validates kerberos settings at runtime.
	   *
	   * @param kerberos Values
	   *
	   */
	  private static void validateKerberosSettings(Values kerberos) throws ServiceException {

		  // Checks run only for settings that name a JAAS context; with no settings, or no
		  // context, nothing is checked. A service principal is then required, as is a client
		  // principal with a password. servicePrincipalForm must be "username" in any case. Each
		  // failure throws its own ServiceException.
		  if (null == kerberos) {
			  return;
		  }

		  String jaasContext = kerberos.getNonEmptyString("jaasContext");
		  if(null == jaasContext) {
			  return;
		  }

		  String servicePrincipal = kerberos.getNonEmptyString("servicePrincipal");
		  if (Strings.isEmpty(servicePrincipal)) {
			  throw new ServiceException(SOAPExceptionBundle.class,SOAPExceptionBundle.WS_KERBEROS_SVCPRINCIPAL_REQ, "");
		  } 

		  String clientPrincipal = kerberos.getString("clientPrincipal");
		  String clientPassword = kerberos.getString("clientPassword");
		  if ((null != clientPrincipal) && (Strings.isEmpty(clientPassword))) {
			  throw new ServiceException(SOAPExceptionBundle.class,SOAPExceptionBundle.WS_KERBEROS_PRINCIPALPASSWORD_REQ, "");
		  } else if (null == clientPrincipal) {
			  throw new ServiceException(SOAPExceptionBundle.class,SOAPExceptionBundle.WS_KERBEROS_CLIENTPRINCIPAL_REQ, "");
		  } else if (null == clientPassword) {
			  throw new ServiceException(SOAPExceptionBundle.class,SOAPExceptionBundle.WS_KERBEROS_CLIENTPASSWORD_REQ, "");
		  }

		  String servicePrincipalForm = kerberos.getString("servicePrincipalForm");
		  if(!("username".equalsIgnoreCase(servicePrincipalForm))) {
			  throw new ServiceException(SOAPExceptionBundle.class,SOAPExceptionBundle.WS_KERBEROS_INVALID_SPN_FORMAT, "");
		  }
	  }

	  /**
	   * Decodes the SOAP response (or fault) into the pipeline, extracts the output headers
	   * and validates the response against the output signature.
	   * @return "1" if the response is a fault, "0" otherwise
	   */
	  public static String handleSOAPResponse(SOAPEnvelope soapResponse, boolean isFault, String soapprotocol, String[] styleAndUseStrings, NSWSDescriptor wsd, WSOperation operation, MEPType mepType, NSRecord outputSig, IData pipeline, AxiomSoapCoder soapCoder, AxiomSoapCoder soapCoderForHeader) throws ServiceException, AxiomCoderException, Exception, WMDocumentException {

		  // The status stays "0" for a null response, in which case nothing is written, and for a
		  // non-fault response. It becomes "1" on a fault.
		  String soapStatus = "0";

		  IData response = null;
		  if (soapResponse != null) {
			  IDataCursor pipelineCursor = pipeline.getCursor();
			  // The raw envelope is kept as soapResponseData alongside the decoded response.
			  IDataUtil.put(pipelineCursor, "soapResponseData",
					  WSStackUtils.createISSoapMessage(soapResponse));

			  AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);

			  // A fault is recognised from the caller's flag or from the envelope itself, so a
			  // fault delivered without the flag is still decoded as a fault.
			  if (isFault || soapServices.isSOAPFault(soapResponse)) {

				  NSRecord[] possibleFaultDetails = null;
				  // Possible fault detail records come from the output signature's fault detail
				  // or, when there is no output signature, from the operation's declared faults in
				  // declaration order.
				  if (null != outputSig) {
					  possibleFaultDetails = getDetailEntryRecords(outputSig, soapprotocol, wsd);
				  } else { //Maybe rpc style, try getting from operation.
					  WSRespMessage resp = operation.getWSResponse();
					  if (null != resp) {
						  WSFault[] wsFaults = resp.getFaults();
						  if (wsFaults != null && wsFaults.length > 0) {
							  possibleFaultDetails = new NSRecord[wsFaults.length];
							  int count = 0;
							  for (WSFault fault : wsFaults) {
								  possibleFaultDetails[count] = fault.getNSRecord();
								  count++;
							  }
						  }
					  }
				  }

				  soapStatus = "1";
				  response = decodeSOAPFault(wsd, soapResponse, soapprotocol, possibleFaultDetails, styleAndUseStrings, AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT), pipeline);
			  } else if ((null == mepType) || MEPType.MEP_URI_IN_OUT.equals(mepType)) {
				  response = soapCoder.decodeSOAPEnvelope(soapResponse, outputSig);
			  }	

			  IDataCursor responseCursor = response.getCursor();
			  IDataUtil.put(pipelineCursor, "response", response);
			  SOAPHeader soapheader = null;

			  soapheader = soapResponse.getHeader();

			  // soapHeaders is added inside response only when the descriptor enables headers in
			  // the pipeline. populateOutputHeaders separately writes the declared output headers
			  // at the top level of the pipeline.
			  if (soapheader != null && wsd.isHeadersInPipelineEnabled()) {
				  IData headerAsData = HeaderUtil.getSoapHeadersAsDataForPipeline(soapheader, 
						  operation.getWSResponse().getWSHeaders(), soapCoderForHeader, wsd);
				  IDataUtil.put(responseCursor, "soapHeaders", headerAsData);
			  }

			  populateOutputHeaders(wsd, operation, soapCoderForHeader, soapheader, pipelineCursor);			
			  responseCursor.destroy();

			  if (soapResponse != null) {
				  SOAPBody sBody = soapResponse.getBody();
				  if (sBody != null) {
					  // Missing declared headers throw for a normal body, but only log a warning
					  // when the body is a fault.
					  checkRequiredResponseHeaders(wsd, operation, soapheader, soapprotocol, sBody.hasFault());
				  }
			  }

			  // Validation runs only when all three hold: there is an output signature, the system
			  // property has not turned it off, and the descriptor's validate-response setting is
			  // on.
			  boolean validateResponse =  Boolean.valueOf(System.getProperty(VALIDATE_RESPONSE, "true"));
			  if (outputSig != null && validateResponse && wsd.isValidateSOAPResponse()) {

				  Validator validator = Validator.create(response, outputSig);
				  if (validator == null) {
					  throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.VALIDATOR_MISSING, "");

				  }
				  // The validator runs in the current namespace with content checked, and its
				  // verbosity follows SOAP debug mode.
				  validator.setNamespace(Namespace.current());
				  validator.setIgnoreContent(false);
				  validator.setVerbose(SoapUtil.isDebug());
				  validator.setMaximumErrors(-1);

				  Values result = Values.use(validator.validate());
				  String isValid = (String) result.get("isValid");
				  // A failed validation lists each error's code, path and message in the
				  // exception. In debug mode it also logs the envelope with the raw validation
				  // result.
				  if (isValid.equals("false")) {
					  String details = formatValidationErrors((Values[]) result.get("errors"));
					  if (SoapUtil.isDebug()) {
						  JournalLogger.logDebugPlus(22, 88, 
								  new Object[] {soapResponse.toString(), result.toString()});
					  }
					  throw new ServiceException(SOAPExceptionBundle.class, 
							  SOAPExceptionBundle.OUTPUT_SIGNATURE_MISMATCH, "", details);
				  }
			  }
		  }
		  return soapStatus;
	  }

	  /**
	   * Returns a one-element array holding the detail record of the connector output signature,
	   * or null when the path is absent. Descriptors at 8.2 or above use fault/detail. Older ones
	   * use SOAP-FAULT/Fault_1_1/detail for "SOAP 1.1 Protocol", with surrounding spaces ignored,
	   * and the SOAP 1.2 path for any other protocol string.
	   */
	  public static NSRecord[] getDetailEntryRecords(NSRecord connectorOutputSignature, String soapprotocol, NSWSDescriptor wsd) {
		  NSRecord detailRecord = null;
		  if (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._8_2)) {
			  detailRecord = 
					  (NSRecord) NSRecordWmPathProcessor.get(connectorOutputSignature, "fault/detail");
		  } else {
			  if (soapprotocol.trim().equals("SOAP 1.1 Protocol")) {
				  detailRecord = (NSRecord) NSRecordWmPathProcessor.get(connectorOutputSignature, "SOAP-FAULT/Fault_1_1/detail");
			  } else {
				  detailRecord = (NSRecord) NSRecordWmPathProcessor.get(connectorOutputSignature, "SOAP-FAULT/Fault_1_2/SOAP-ENV:Detail");
			  }
		  }

		  NSRecord[] detailEntryRecords = null;
		  if (detailRecord != null) {
			  detailEntryRecords = new NSRecord[] {detailRecord};
		  }
		  return detailEntryRecords;
	  }

	  /**
	   * Extracts the fault block using the style and use in styleAndUseStrings[0] and [1]; a
	   * ServiceException there yields an empty fault rather than an error. For 8.2+ descriptors
	   * the result is {fault: ...}, and any lastErrorData is moved from the pipeline into
	   * fault/detail/lastError. Older descriptors get {SOAP-ENV:Fault: ...}, and lastErrorData
	   * stays in the pipeline.
	   */
	  public static IData decodeSOAPFault(NSWSDescriptor wsd, Object soapData, String soapprotocol, NSRecord[] possibleFaultDetails, String[] styleAndUseStrings, AbstractSOAPServices soapServices, IData pipeline) throws ServiceException {
		  IDataCursor pipelineCursor = pipeline.getCursor();
		  try {
			  IData faultEntries = null;
			  try {
				  faultEntries = soapServices.getFaultBlock(soapData, styleAndUseStrings[0], styleAndUseStrings[1], soapprotocol, possibleFaultDetails, wsd.isVersionSameOrAbove(NSWSDescriptor.Version._8_2), false);
			  } catch (ServiceException e) {
				  faultEntries = IDataFactory.create();
			  }


			  if (wsd.isVersionSameOrAbove(NSWSDescriptor.Version._8_2))
			  {
				  IData faultIData = IDataFactory.create(new Object[][] { { "fault", faultEntries } });

				  IData lastError = (IData) IDataUtil.get(pipelineCursor, "lastErrorData");
				  IDataUtil.remove(pipelineCursor, "lastErrorData");
				  if (lastError != null) {
					  IDataWmPathProcessor.putNode(faultIData, lastError, "fault/detail/lastError");
				  }

				  return faultIData;
			  }


			  return IDataFactory.create(new Object[][] { { "SOAP-ENV:Fault", faultEntries } });
		  } finally {
			  pipelineCursor.destroy();
		  }
	  }

	  /**
	   * Writes each response header declared for the operation into the pipeline under a record
	   * name. Headers are grouped by QName, and the first header of each group picks the record.
	   * For client-added headers, it tries a doc type in the descriptor's docTypes folder named
	   * after the header's doc type, then one named after the QName's local name; otherwise it
	   * uses the header's own name and record. Parsing uses Axiom or the saaj header type as
	   * given.
	   */
	  public static void populateOutputHeaders(NSWSDescriptor wsd, WSOperation operation, 
			  Object soapCoder, Object soapheader, IDataCursor pipelineCursor) throws Exception {

		  boolean isAxiomHeader = true;
		  if (soapheader instanceof com.wm.app.b2b.server.saaj.SOAPHeader) {
			  isAxiomHeader = false;
		  }
		  // Nothing is written when the operation declares no response headers.
		  WSHeader[] wsdHeaders = operation.getWSResponse().getWSHeaders();
		  if (wsdHeaders != null && wsdHeaders.length > 0) {
			  com.wm.util.QName headerQName = null;
			  String wsdIFC = wsd.getNSName().getInterfaceName().toString();
			  String wsdName = wsd.getNSName().getNodeName().toString();

			  // Example: interface a.b and descriptor name svc give the folder a.b.svc_.docTypes.
			  String docTypesFolderName = wsdIFC + "." + 
			  wsdName + "_" + ".docTypes";
			  Namespace ns = Namespace.current();

			  //Group all the headers by their QName
			  Map<com.wm.util.QName, List<WSHeader>> headersMap = new HashMap<com.wm.util.QName, List<WSHeader>>();
			  for (WSHeader header : wsdHeaders) {
				  headerQName = HeaderUtil.getHeaderQName(header, wsd);
				  if (!headersMap.containsKey(headerQName)) {
					  headersMap.put(headerQName, new ArrayList<WSHeader>());
				  }
				  headersMap.get(headerQName).add(header);
			  }

			  for (Map.Entry<com.wm.util.QName, List<WSHeader>> headerEntry : headersMap.entrySet()) {

				  headerQName = headerEntry.getKey();
				  List<WSHeader> headersList = headersMap.get(headerQName);
				  WSHeader header = headersList.get(0);

				  String outHeaderRecordName = null;
				  NSRecord headerRecord = null;
				  if (header.isAddedByClient()) {
					  // Dots and colons in the doc type become underscores before NCName encoding.
					  // For example, "ns.docs:Hdr" is looked up as "ns_docs_Hdr".
					  outHeaderRecordName = NCName.encode(header.getDocType().replace(".", "_").replace(":", "_")); 
					  headerRecord = (NSRecord)ns.getNode(NSName.create(docTypesFolderName, outHeaderRecordName));
					  if (headerRecord == null) {
						  outHeaderRecordName = headerQName.getNCName();
						  headerRecord = (NSRecord)ns.getNode(NSName.create(docTypesFolderName, outHeaderRecordName)); 
					  }
				  }

				  if (headerRecord == null) {
					  outHeaderRecordName = header.getName();
					  headerRecord = header.getNSRecord();
				  }

				  if (headerRecord != null) {
					  headerRecord = HeaderUtil.getRecordFromFirstField(headerRecord);
					  IData[] headerAsData = null;
					  if (isAxiomHeader) {
						  headerAsData = HeaderUtil.getSoapHeadersAsData((SOAPHeader)soapheader, 
								  headerQName, headerRecord, (AxiomSoapCoder)soapCoder, false, true);
					  } else {
						  headerAsData = HeaderUtil.getSoapHeadersAsData((com.wm.app.b2b.server.saaj.SOAPHeader)soapheader, headerQName, headerRecord, (ISoapCoder)soapCoder, false, true);
					  }

					  
					  if (headerAsData != null && headerAsData.length > 0) {
						  // One decoded block goes under the group's record name. With several
						  // blocks, the i-th block is matched to the i-th header of the group and
						  // regrouped by each header's own record name; a name with one block gets
						  // an IData, and a name with several gets an IData[]. Example: two
						  // headers sharing a QName and a record name, with two blocks, give one
						  // IData[] of length 2.
						  if (headerAsData.length == 1) {
							  IDataUtil.put(pipelineCursor, outHeaderRecordName, headerAsData[0]);
						  } else {
							  //Put this back in pipeline with appropriate value
							  Map<String, List<IData>> outputHeaderMap = new HashMap<String, List<IData>>();
							  int idataIndex = 0;
							  for (WSHeader oneHeaderFromTheList : headersList) {
								  if (oneHeaderFromTheList.isAddedByClient()) {
									  outHeaderRecordName = NCName.encode(oneHeaderFromTheList.getDocType().replace(".", "_").replace(":", "_")); 
									  headerRecord = (NSRecord)ns.getNode(NSName.create(docTypesFolderName, outHeaderRecordName));
									  if (headerRecord == null) {
										  outHeaderRecordName = headerQName.getNCName();
										  headerRecord = (NSRecord)ns.getNode(NSName.create(docTypesFolderName, outHeaderRecordName)); 
									  }
								  }

								  if (headerRecord == null) {
									  outHeaderRecordName = oneHeaderFromTheList.getName();	
								  }

								  if (!outputHeaderMap.containsKey(outHeaderRecordName)) {
									  outputHeaderMap.put(outHeaderRecordName, new ArrayList<IData>());
								  }

								  outputHeaderMap.get(outHeaderRecordName).add(headerAsData[idataIndex++]);
							  }

							  //Update the pipeline
							  for (String outRecordName : outputHeaderMap.keySet()) {
								  List<IData> outIDataList = outputHeaderMap.get(outRecordName);
								  if (outIDataList.size() == 1) {
									  IDataUtil.put(pipelineCursor, outRecordName, outIDataList.get(0));
								  } else {
									  IDataUtil.put(pipelineCursor, outRecordName, outIDataList.toArray(
											  new IData[outIDataList.size()]));

								  }
							  } 
						  }

					  } 
				  }
			  }

		  }

	  }
	  /**
	   * Collects the QNames of the declared response headers that have a record, then strikes off
	   * each one found in the SAAJ or Axiom header. Any that remain are reported as a Client
	   * SOAPException, unless the ignore property is true. The exception is thrown, or only logged
	   * as a warning when warnOnly is set.
	   */
	  public static void checkRequiredResponseHeaders(NSWSDescriptor wsd, WSOperation op, Object soapheader, String soapProtocol, boolean warnOnly) throws ServiceException {

		  Vector<QName> requiredHeaders = new Vector<QName>();

		  // get declared headers
		  if (op != null) {
			  WSHeader[] headers = op.getWSResponse().getWSHeaders();
			  if (headers != null) {
				  for(int h=0; h<headers.length; h++) {
					  NSRecord rec = headers[h].getNSRecord();
					  if (rec != null) {

						  com.wm.util.QName univName = HeaderUtil.getHeaderQName(headers[h], wsd);
						  if (univName == null) {
							  String doctype = headers[h].getDocType();
							  // When no QName is found, the doc type is split at its first colon;
							  // for example, "ns:Hdr" gives namespace "ns" and local name "Hdr".
							  int indx = doctype.indexOf(':');
							  univName = com.wm.util.QName.create(doctype.substring(0,indx), doctype.substring(indx+1));
						  }

						  QName qName = new QName(univName.getNamespace(), univName.getNCName());
						  requiredHeaders.add(qName);
					  }
				  }
			  }
		  }

		  // check off what was received
		  if (soapheader != null) {
			  if (soapheader instanceof com.wm.app.b2b.server.saaj.SOAPHeader) {
				  com.wm.app.b2b.server.saaj.SOAPHeader saajHeader = (com.wm.app.b2b.server.saaj.SOAPHeader) soapheader;
				  Iterator<?> hdriter = saajHeader.examineAllHeaderElements();
				  while (hdriter.hasNext()) {
					  SOAPHeaderElement he = (SOAPHeaderElement)hdriter.next();
					  QName heq = new QName(he.getNamespaceURI(), he.getLocalName());
					  // Vector.remove(Object) drops only the first matching entry, so a header
					  // declared twice needs two occurrences in the response.
					  if (requiredHeaders.contains(heq)) {
						  requiredHeaders.remove(heq);
					  }
				  }
			  } else if (soapheader instanceof SOAPHeader) {
				  SOAPHeader omHeader = (SOAPHeader) soapheader;
				  Iterator<?> hdriter = omHeader.examineAllHeaderBlocks();
				  while (hdriter.hasNext()) {
					  SOAPHeaderBlock he = (SOAPHeaderBlock)hdriter.next();
					  QName heq = he.getQName();
					  if (requiredHeaders.contains(heq)) {
						  requiredHeaders.remove(heq);
					  }
				  }
			  }
		  }

		  if (requiredHeaders.size() > 0) {
			  boolean skipIt = Boolean.valueOf(System.getProperty(IGNORE_MISSING_HEADER_RESPONSE,"false"));
			  if (!skipIt){
				  String missingHeaders = "";
				  while (requiredHeaders.size() > 0) {
					  QName qName = requiredHeaders.remove(0);
					  missingHeaders += qName.getNamespaceURI() + ":" + qName.getLocalPart() + "; ";
				  }
				  // The trailing separator is cut at the last semicolon. For example, "urn:a:H1;
				  // urn:b:H2; " becomes "urn:a:H1; urn:b:H2".
				  if (missingHeaders.endsWith("; ")) {
					  missingHeaders = missingHeaders.substring(0, missingHeaders.lastIndexOf(";")); 
				  }
				  SOAPException se = new SOAPException("Client", SOAPExceptionBundle.MISSING_HEADERS_RESPONSE,
						  SOAP.getSOAPActor(), null, new Object[]{missingHeaders},
						  null, null, SoapUtil.isDebug(), soapProtocol);
				  if (!warnOnly) {
					  throw se;
				  } 
				  JournalLogger.logWarning(9443, 88, missingHeaders);
			  }
		  }
	  }

	  /**
	   * Builds one block per error, with tab-indented errorCode, pathName and errorMessage lines,
	   * each block ending in a newline. An empty array gives an empty string.
	   */
	  public static String formatValidationErrors(Values[] errors) {

		  StringBuffer sb = new StringBuffer();

		  for (int i = 0; i < errors.length; i++) {
			  sb.append("\n\terrorCode=");
			  sb.append(errors[i].get("errorCode"));
			  sb.append("\n\tpathName=");
			  sb.append(errors[i].get("pathName"));
			  sb.append("\n\terrorMessage=");
			  sb.append(errors[i].get("errorMessage"));
			  sb.append("\n");
		  }

		  return sb.toString();
	  }

	  /**
	   * Turns an exception into a fault document stored as response, with soapStatus "1". The
	   * reason text is the message of an AxisFault cause (the wrapped exception for an
	   * ISRuntimeException, otherwise the direct cause), or else the exception's own message.
	   * Outside response processing the header is patched: a status of "200" becomes "900", and a
	   * missing header is created with "900" and empty line documents. The client inputs are then
	   * removed, and auth is removed only when authFromAlias is set.
	   */
	  public static void convertExceptionToFaultIData(IData pipeline, Throwable e, boolean isPerformingResponseProcessing, boolean authFromAlias) {

		  IDataCursor pipelineCursor = pipeline.getCursor();

		  Throwable cause = null;
		  String body = null;
		  if (e instanceof ISRuntimeException) {
			  cause = ((ISRuntimeException)e).getWrappedException();
		  } else {
			  //only the direct cause is examined
			  cause = e.getCause();
		  }

		  if (cause != null && cause instanceof AxisFault) {
			  body = cause.getLocalizedMessage();
		  }

		  if (body == null || body.length() < 1) {
			  body = e.getLocalizedMessage();
		  }

		  if (!isPerformingResponseProcessing) {
			  // put header with transport status and message
			  IData header = IDataUtil.getIData(pipelineCursor, "header");
			  if (header != null) {
				  IDataCursor headerCr = header.getCursor();
				  String status = IDataUtil.getString(headerCr, "status");
				  if ("200".equals(status)) {
					  IDataUtil.put(headerCr, "status", "900");
					  IDataUtil.put(headerCr, "statusMessage", "Error occurred while processing SOAP response.");
				  }
				  headerCr.destroy();
			  } else {
				  header = IDataFactory.create();
				  IDataCursor headerCr = header.getCursor();
				  IDataUtil.put(headerCr, "status", "900");
				  IDataUtil.put(headerCr, "statusMessage", "Error occurred while preparing SOAP request.");
				  IDataUtil.put(headerCr, "lines", IDataFactory.create());
				  IDataUtil.put(headerCr, "requestLines", IDataFactory.create());
				  headerCr.destroy();
				  IDataUtil.put(pipelineCursor, "header", header);
			  }
		  }

		  try {
			  // The detail's lastError is produced by the server's error handling for the
			  // pub.client:soapClient service. The reason carries the language of the current
			  // invoke context.
			  IData errorData = ErrorManager.handleError(e, Namespace.getService(NSName.create("pub.client:soapClient")), null);
			  IData faultIData = IDataFactory.create(
					  new Object[][]{
							  {"code", 
								  IDataFactory.create(new Object[][]{{"localName", "Exception"}})},
								  {"reasons",
									  new IData[]{IDataFactory.create(new Object[][]{
											  {"@lang", InvokeState.getCurrentState().getIContext().getLanguage()},
											  {"*body", body}
									  })}},
									  {"node", SOAP.resolveSOAPActorInfo()},
									  {"role", WSStackUtils.getSOAPRole()},
									  {"detail", IDataFactory.create(new Object[][]{{"lastError", errorData}})}});


			  IData responseFault = IDataFactory.create(new Object[][]{{"fault", faultIData}});
			  IDataUtil.put(pipelineCursor, "response", responseFault);
			  IDataUtil.put(pipelineCursor, "soapStatus", "1");

			  clearPipelineOfAddedVariables(pipelineCursor, authFromAlias);
		  } catch (Exception e1) {
		  }
	  }

	  /**
	   * Flattens the response: after response, soapResponseData and soapStatus are removed, the
	   * response's own fields are appended to the top level of the pipeline. For example, a
	   * response of {fault: F} leaves fault: F in the pipeline and no soapStatus.
	   */
	  public static void extractResponseData(IData pipeline) {
		  IDataCursor pipelineCursor = pipeline.getCursor();
		  IData responseData = IDataUtil.getIData(pipelineCursor, "response");
		  IDataUtil.remove(pipelineCursor, "response");
		  IDataUtil.remove(pipelineCursor, "soapResponseData");
		  IDataUtil.remove(pipelineCursor, "soapStatus");
		  pipelineCursor.destroy();
		  IDataUtil.append(responseData, pipeline);

	  }

	  /**
	   * Options wrapper built on caller-supplied Axis2 Options for the sequence-control path. It
	   * adds no behaviour of its own.
	   */
	  private static class ISWSOptionsImpl extends WSOptionsImpl {

		  public ISWSOptionsImpl(Options options) {
			  super(options);
		  }

	  }


	  /**
	   * Removes the client's input variables so that mostly outputs remain. auth is removed only
	   * on request, and keys that are absent are skipped.
	   */
	  private static void clearPipelineOfAddedVariables(IDataCursor pipelineCursor, boolean removeAuth) {
		  IDataUtil.remove(pipelineCursor, "style");
		  IDataUtil.remove(pipelineCursor, "use");
		  if (removeAuth) {
			  IDataUtil.remove(pipelineCursor, "auth");
		  }
		  IDataUtil.remove(pipelineCursor, "method");
		  IDataUtil.remove(pipelineCursor, "rpcMethod");
		  IDataUtil.remove(pipelineCursor, "url");
		  IDataUtil.remove(pipelineCursor, "loadAs");
		  IDataUtil.remove(pipelineCursor, "timeout");
		  IDataUtil.remove(pipelineCursor, "connectTimeout");
		  IDataUtil.remove(pipelineCursor, "wsdName");
		  IDataUtil.remove(pipelineCursor, "wsdBinderName");
		  IDataUtil.remove(pipelineCursor, "wsdOperationName");
		  IDataUtil.remove(pipelineCursor, "soapProtocol");
		  IDataUtil.remove(pipelineCursor, "headers");
		  IDataUtil.remove(pipelineCursor, "data");
		  IDataUtil.remove(pipelineCursor, "body");
		  IDataUtil.remove(pipelineCursor, "encodedURL");
		  IDataUtil.remove(pipelineCursor, "soapHeaders");
	  }
}
