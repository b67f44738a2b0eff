package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.adapter.AdapterContextFactory;
import com.zallador.wsstack.adapter.api.AbstractAdapter;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.adapter.api.AdapterNotPreparedException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.auth.AuthorizationHandler;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSFault;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.wsdl.WSDUtil;
import com.wm.lang.xml.ElementNode;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPVersion;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.MessageContextBuilder;
import org.w3c.dom.Document;

/**
 * It is used to process SOAP requests which are generated using Integration
 * Server.
 */
public class ISAdapter extends AbstractAdapter
{
	/**
	 * Whether pass-through SOAP bodies are exchanged as an XMLNode in the
	 * service pipeline.
	 */
	private static final boolean use71xmlNode = Config.getBooleanProperty(false,"watt.server.ws.71xmlNode");

	/** Invoke State. */
	private InvokeState invokeState;

	/** WSd for the service. */
	private NSWSDescriptor wsd;

	/** WSBinder. */
	private WSBinder binder;

	/** style and use of SOAp. */
	private CoderConstants.STYLE_USE styleAndUse = CoderConstants.STYLE_USE.document_literal;

	/** WS operation. */
	private WSOperation operation;

	/** Endpoint service. */
	private BaseService endpointService;

	/** WSRequestMessage. */
	private WSReqMessage wsRequestMessage;

	/** WSRequest body. */
	private WSBody wsRequestBody;

	/** Signature for the body. */
	private NSRecord bodyInputSignature;

	/** WSResponseMessage. */
	private WSRespMessage wsResponseMessage;

	/** WSResponse body. */
	private WSBody wsResponseBody;

	/** Signature for the body. */
	private NSRecord bodyOutputSignature;

	/** SOAP action. */
	private String soapAction;

	/** SOAPRequest. */
	private SOAPEnvelope requestEnvelope;

	/** SOapResponse. */
	private SOAPEnvelope responseEnvelope;

	/** SOAP protocol. */
	private String soapVersion;

	/** SOAPCoder to process the SOAP messages. */
	private AxiomSoapCoder soapCoder;

	/** Pipeline to invoke the service. */
	private IData servicePipeline;

	/** axis2 message context for request. */
	private MessageContext inMessageContext;
	/**
	 * Creates new ISAdapter.
	 * 
	 * @param inMsgContext - inMsgContext
	 * @param outMsgContext - outMsgContext
	 */
	public ISAdapter(	MessageContext inMsgContext,
						MessageContext outMsgContext )
	{
		this.inMessageContext = inMsgContext;
		AdapterContext inAdapterContext = AdapterContextFactory.newContext(inMsgContext);
		setInContext(inAdapterContext);

		AdapterContext outAdapterContext = null;

		if (outMsgContext != null)
		{
			outAdapterContext = AdapterContextFactory.newContext(outMsgContext);
		}
		else
		{
			// Without an out message context, responses are written to the in context.
			outAdapterContext = inAdapterContext;
		}
		setOutContext(outAdapterContext);
	}

	/**
	 * Calling this method would throw
	 * {@link UnsupportedOperationException}.
	 */
	public void execute (AdapterContext inContext, AdapterContext outContext)
	{
		throw new UnsupportedOperationException(	"Method ISAdapter#execute(AdapterContext, AdapterContext) not supported");
	}

	/**
	 * Calling this method would throw
	 * {@link UnsupportedOperationException}.
	 */
	public void execute() throws AdapterNotPreparedException
	{
		throw new UnsupportedOperationException( "Method ISAdapter#execute() not supported" );
	}

	/**
	 * Process the incoming SOAP request. - Determine the style and use of the
	 * request SOAP message - Extract InvokeState to access service. - Invoke
	 * actual endpoint. - Create SOAP fault or result which is sent back to the
	 * client.
	 * 
	 * @param inMEP - MEPType of the incoming SOAP message
	 * @throws AxisFault if exception occurred while processing the request.
	 */
	public void execute(MEPType inMEP) throws AxisFault
	{
		if (SoapUtil.isDebug())
		{
			try
			{
				JournalLogger.logDebugPlus(	18, 88, "Thread Id - " + Thread.currentThread().getId() + " Session Age s-" +
												InvokeState.getCurrentSession().getAge() + " " +
												WSStackUtils.serializeSOAPEnvelopeWithoutAttachments(this.inContext.getSOAPEnvelope()) );
			}
			catch (AxiomCoderException e)
			{
				JournalLogger.logError(9998, 88, e);
			}
		}

		try
		{
			initializeAdapterState();

			decodeSOAPRequestAndInvokeEndpointService();

			if (inMEP == MEPType.MEP_URI_IN_OUT)
			{
				encodeServiceOutputAndCreateSOAPResponse();

				outContext.setSOAPEnvelope(this.responseEnvelope);

				// The WS-Addressing action is set only when the response body declares a non-blank
				// one.
				String wsaAction = this.wsResponseBody.getAction();
				if ((wsaAction != null) && (wsaAction.trim().length() != 0))
				{
					outContext.setWSAAction(wsaAction);
				}
			}
			else if (inMEP == MEPType.MEP_URI_ROBUST_IN_ONLY)
			{
				// For robust in-only exchanges nothing is sent on success. This throws only when
				// the service left $fault or fault detail data in the pipeline; otherwise the
				// method completes with no response envelope.
				buildAndThrowAxisFault(	(new LocalizedMessage(	SOAPExceptionBundle.class.getName(),
																SOAPExceptionBundle.FAULT_RETURNED_BY_SERVICE,
																SOAPExceptionBundle.class.getClassLoader() )).getLocalizedMessage(),
										null );
			}
		}
		catch (AxisFault af)
		{
			// The unwrapped cause is stored on the operation context under $IS.ORIGINAL.EXCEPTION
			// so that later handlers see the service's own exception rather than the AxisFault
			// wrapper.
			Throwable t = af;
			if (af.getCause() != null)
			{
				t = af.getCause();
			}
			this.inMessageContext.getOperationContext().setProperty("$IS.ORIGINAL.EXCEPTION", t);
			throw af;
		}
		catch (Exception e)
		{
			// Any non-AxisFault failure is first turned into a SOAP fault through the service's
			// fault data, if there is any, with e as the detail. The nested catch keeps the
			// AxisFault thrown by that attempt unchanged.
			this.inMessageContext.getOperationContext().setProperty("$IS.ORIGINAL.EXCEPTION", e);
			try
			{
				buildAndThrowAxisFault(	(new ServiceException(	SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
																"", e, new String[] { e.getMessage() } )).getLocalizedMessage(),
										e );
			}
			catch (AxisFault af)
			{
				throw af;
			}
			catch (Exception e1)
			{
				// This is reached only when building the fault itself failed. It uses a plain
				// receiver fault, which needs the request envelope's SOAP version.
				ServiceException se = new ServiceException(	SOAPExceptionBundle.class, SOAPExceptionBundle.INTERNAL_SERVER_ERROR, "", e,
															new String[] { e.getMessage() } );
				AxisFault af = new AxisFault(this.requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), e);
				throw af;
			}
		}
	}

	/**
	 * Extract SOAP header, SOAP Body from the incoming SOAP request and create
	 * the service pipeline required to invoke the endpoint. 1. If headers in
	 * pipeline are enabled, it extracts all the SOAP headers and adds them to
	 * pipeline. 2. Extracts the SOAP body and adds it to the pipeline. 3.
	 * Invokes endpoint service. Service is invoked synchronously.
	 * 
	 * @throws Exception - Exception
	 */
	private void decodeSOAPRequestAndInvokeEndpointService() throws Exception
	{
		// The protocol of the request must match the binder's protocol. A mismatch is reported as
		// a sender fault before anything is invoked.
		if ((this.requestEnvelope != null) && (!this.soapVersion.equals(this.binder.getSOAPProtocol())))
		{
			ServiceException se =
				new ServiceException(	SOAPExceptionBundle.class, SOAPExceptionBundle.WSD_SOAP_VERSION_MISMATCH, "",
										new Object[] { this.soapVersion, this.binder.getSOAPProtocol() } );
			throw new AxisFault(this.requestEnvelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
		}
		IDataCursor servicePipelineCursor = null;
		try
		{
			servicePipelineCursor = this.servicePipeline.getCursor();
			// The service and pipeline are set on the invoke state before decoding, so code
			// running during decode and invoke sees this request's service.
			invokeState.setService(this.endpointService);

			invokeState.setPipeline(this.servicePipeline);

			decodeSOAPRequestAndPrepareServicePipeline(servicePipelineCursor);

			// Headers are added after the body, so a decoded body entry named soapHeaders would be
			// replaced.
			addHeadersToServicePipeline(servicePipelineCursor);

			this.servicePipeline =
				invokeEndpointService(	this.invokeState, this.endpointService, servicePipeline, this.inContext,
										this.requestEnvelope.getVersion() );
		}
		finally
		{
			if (servicePipelineCursor != null)
			{
				servicePipelineCursor.destroy();
			}
		}
	}

	/**
	 * SOAP body of the request is decoded and decoded data is added to
	 * pipeline. Pass-through: create SOAPMessage out of the request SOAPEnvelope 
	 * and adds it in service pipeline.
	 * 
	 * @param servicePipelineCursor - servicePipelineCursor
	 * @throws AxisFault
	 * @throws AxiomCoderException
	 * @throws SOAPException
	 */
	private void decodeSOAPRequestAndPrepareServicePipeline(IDataCursor servicePipelineCursor) throws AxisFault,
		AxiomCoderException, SOAPException
	{
		// decode the SOAP body.
		int bodySignatureOwnerType = 0;
		if ((this.wsRequestMessage != null) && (this.wsRequestMessage.getWSBody() != null))
		{
			this.wsRequestBody = this.wsRequestMessage.getWSBody();
			bodySignatureOwnerType = this.wsRequestBody.get_nsOwnerType();
			this.bodyInputSignature = this.wsRequestBody.getNSRecord();
		}

		// For these owner types, the raw request is handed over as a SOAPMessage instead of being
		// decoded.
		if ((this.wsd.getWSDType() != 2) &&
			((bodySignatureOwnerType == 3) ||
				(bodySignatureOwnerType == 0)))
		{
			SOAPMessage ISSoapRequest = WSStackUtils.createISSoapMessage(this.requestEnvelope);

			// The XMLNode form applies only when the owner type is 0 and watt.server.ws.71xmlNode
			// is on. Every other case in this branch gets soapRequestData plus an empty
			// soapResponseData of the request's SOAP version.
			if (use71xmlNode && bodySignatureOwnerType == 0)
			{
				SOAPBody body = (SOAPBody) ISSoapRequest.getSOAPBody();
				if (body != null)
				{
					IDataUtil.put(servicePipelineCursor, "XMLNode", body);
				}
			}
			else
			{
				IDataUtil.put(servicePipelineCursor, "soapRequestData", ISSoapRequest);

				SOAPMessage ISSOAPResponse = (SOAPMessage) MessageFactory.newInstance(this.soapVersion).createMessage();
				IDataUtil.put(servicePipelineCursor, "soapResponseData", ISSOAPResponse);
			}
		}
		else
		{
			NSSignature serviceSignature = this.endpointService.getSignature();
			if (serviceSignature != null)
			{
				NSRecord serviceInputSignature = serviceSignature.getInput();
				if (serviceInputSignature instanceof NSRecordRef)
				{
					serviceInputSignature = ((NSRecordRef) serviceInputSignature).getNSRecord();
				}
				// A service whose input declares soapRequestData receives the raw message even
				// when the body has a decodable signature.
				if ((serviceInputSignature != null) &&
					(serviceInputSignature.getFieldByName("soapRequestData") != null))
				{
					SOAPMessage ISSoapRequest = WSStackUtils.createISSoapMessage(this.requestEnvelope);

					IDataUtil.put(servicePipelineCursor, "soapRequestData", ISSoapRequest);

					SOAPMessage ISSOAPResponse = (SOAPMessage) MessageFactory.newInstance(this.soapVersion).createMessage();
					IDataUtil.put(servicePipelineCursor, "soapResponseData", ISSOAPResponse);
				}
				else
				{
					boolean isDOCLiteralWSDCreatedFromISGeneratedWSDL = false;

					if ((this.styleAndUse == CoderConstants.STYLE_USE.document_literal) &&
						(WSDUtil.isWSDCreatedFromISGeneratedWSDL(this.wsd, this.wsRequestBody)))
					{
						isDOCLiteralWSDCreatedFromISGeneratedWSDL = true;
					}

					AxiomSoapCoder soapCoder = getSOAPCoder(isDOCLiteralWSDCreatedFromISGeneratedWSDL);
					IData decodedRequest = soapCoder.decodeSOAPEnvelope(this.requestEnvelope, this.bodyInputSignature);

					// Validation is on unless watt.server.soap.validateInput is set to something
					// other than "true". It rejects decoded data that has entries beyond the body
					// signature.
					if ("true".equalsIgnoreCase(Config.getProperty("true", "watt.server.soap.validateInput")))
					{
						if (!checkForDataValidity(decodedRequest, this.bodyInputSignature))
						{
							ServiceException se =
								new ServiceException(	SoapCoderRuntimeExceptionBundle.class,
														SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE, "",
														new Object[] { this.soapVersion, this.binder.getSOAPProtocol() } );
							throw new AxisFault(this.requestEnvelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(),
												null);
						}
					}

					// Decoded values are copied into the existing pipeline, so any entries taken
					// from the servicePipeline context property are kept unless overwritten.
					IDataUtil.copy(decodedRequest, this.servicePipeline);
				}
			}
		}
	}

	/**
	 * Utility method to invoke service. Note: MTOM file clean up of service
	 * pipeline is prohibited
	 * 
	 * @param invokeState - invoke state
	 * @param endpointService - endpoint service
	 * @param servicePipeline - service pipeline
	 * @param inContext - input message context
	 * @param soapVersion - SOAPVersion
	 * @return - return pipeline after invoking service for further operation
	 *         (if needed).
	 * @throws Exception - Exception
	 * @throws AxisFault - AxisFault if authorization failure.
	 */
	protected static IData invokeEndpointService(	InvokeState invokeState,
													BaseService endpointService,
													IData servicePipeline,
													AdapterContext inContext,
													SOAPVersion soapVersion ) throws Exception, AxisFault
	{
		// MTOM cache files referenced by the pipeline must survive the invoke, because the
		// response may still stream them. The finally block restores cleanup even when the invoke
		// fails.
		invokeState.setCleanUpMTOMCachedFiles(false);
		try
		{
			return InvokeManager.getDefault().invoke(endpointService, servicePipeline, false);
		}
		catch (AccessException ae)
		{
			// On an access failure, the session is marked and the in context is flagged as denied
			// before a sender fault is raised. This happens only for AccessException; other
			// exceptions propagate unchanged.
			invokeState.setAuthFailedOnSession();
			AuthorizationHandler.setAccessDenied(inContext);

			throw new AxisFault(soapVersion.getSenderFaultCode(), ae.getLocalizedMessage(), ae);
		}
		finally
		{
			invokeState.setCleanUpMTOMCachedFiles(true);
		}
	}

	/**
	 * Extract the SOAP headers and adds them to the pipeline if headers in
	 * pipeline are enabled for the WSD. Otherwise nothing is done. SOAP headers
	 * are added to the soapHeaders IData node in pipeline.
	 * 
	 * @param servicePipelineCursor - service pipeline cursor
	 * @throws Exception - Exception
	 */
	private void addHeadersToServicePipeline(IDataCursor servicePipelineCursor) throws Exception
	{
		SOAPHeader soapHeader = this.requestEnvelope.getHeader();

		// Headers reach the pipeline only if at least one header element exists and the WSD
		// enables headers in the pipeline.
		if ((soapHeader != null) && (soapHeader.getFirstElement() != null) && (this.wsd.isHeadersInPipelineEnabled()))
		{
			AxiomSoapCoderContext coderContext = new AxiomSoapCoderContext(	this.wsd, this.soapVersion, true,
																			(this.wsd.getWSDType() == 2)
																				? true : false, false, WSStackUtils.getEncoding(this.requestEnvelope), false);
			AxiomSoapCoder soapCoderForHeader = HeaderUtil.buildAxiomSoapCoderForHeaders(this.styleAndUse, coderContext);

			WSHeader[] headers = (this.wsRequestMessage != null) ? this.wsRequestMessage.getWSHeaders() : null;

			IData headerAsData = HeaderUtil.getSoapHeadersAsDataForPipeline(soapHeader, headers, soapCoderForHeader, this.wsd);

			IDataUtil.put(servicePipelineCursor, "soapHeaders", headerAsData);
		}
	}

	/**
	 * Service output is extracted from the service pipeline and encoded. 1. If
	 * service returns SOAP fault, a SOAPFault is created and thrown as
	 * AxisFault.
	 * 
	 * 2. if RawMessage/PassThru enabled, create SOAPResponse out of SOAPMessage
	 * added in pipeline. Otherwise, service output is encoded according to the
	 * style and use and response envelope is created out of it.
	 * 
	 * @throws Exception - Exception
	 * @throws AxisFault
	 */
	private void encodeServiceOutputAndCreateSOAPResponse() throws Exception, AxisFault
	{
		IDataCursor servicePipelineCursor = this.servicePipeline.getCursor();
		try
		{
			// This call returns quietly when the pipeline holds no $fault and no fault detail,
			// because no cause is passed. A fault returned by the service therefore takes
			// precedence over any output, and encoding below only runs when there is no fault.
			buildAndThrowAxisFault(	(new LocalizedMessage(	SOAPExceptionBundle.class.getName(),
															SOAPExceptionBundle.FAULT_RETURNED_BY_SERVICE,
															SOAPExceptionBundle.class.getClassLoader() )).getLocalizedMessage(),
									null );

			int bodySignatureOwnerType = 0;
			if ((this.wsResponseMessage != null) && (this.wsResponseMessage.getWSBody() != null))
			{
				this.wsResponseBody = this.wsResponseMessage.getWSBody();
				bodySignatureOwnerType = this.wsResponseBody.get_nsOwnerType();
				this.bodyOutputSignature = this.wsResponseBody.getNSRecord();
			}

			if ((this.wsd.getWSDType() != 2) &&
				((bodySignatureOwnerType == 3) ||
					(bodySignatureOwnerType == 0)))
			{
				if (use71xmlNode && bodySignatureOwnerType == 0)
				{
					if (servicePipelineCursor.first("XMLNode"))
					{
						Object respBody = servicePipelineCursor.getValue();

						this.responseEnvelope = WSStackUtils.createEmptySOAPEnvelope(this.soapVersion);

						if ((respBody instanceof Document))
						{
							this.responseEnvelope.getBody().addChild(	WSStackUtils.createOMElement((ElementNode) ((Document) respBody).getDocumentElement()) );
						}
					}
				}
				else
				{
					extractSOAPResponseFromPipeline(servicePipelineCursor);
				}
			}

			// If no envelope has been built yet, a service that declares soapResponseData in its
			// output is still given a pass-through response.
			if (this.responseEnvelope == null)
			{
				NSSignature serviceSignature = this.endpointService.getSignature();
				if (serviceSignature != null)
				{
					NSRecord serviceOutputSignature = serviceSignature.getOutput();
					if (serviceOutputSignature instanceof NSRecordRef)
					{
						serviceOutputSignature = ((NSRecordRef) serviceOutputSignature).getNSRecord();
					}
					if ((serviceOutputSignature != null) &&
						(serviceOutputSignature.getFieldByName("soapResponseData") != null))
					{
						extractSOAPResponseFromPipeline(servicePipelineCursor);
					}
				}
			}

			encodeServiceOutput(servicePipelineCursor);
		}
		finally
		{
			if (servicePipelineCursor != null)
			{
				servicePipelineCursor.destroy();
			}
		}
	}

	/**
	 * Extract the service output from the IS pipeline, encode it with binding
	 * style and use and create the responseEnvelope from the encoded SOAP body.
	 * 
	 * @param servicePipelineCursor - service pipeline cursor
	 * @throws AxiomCoderException if it fail to encode response message from
	 *             service.
	 */
	private void encodeServiceOutput(IDataCursor servicePipelineCursor) throws AxiomCoderException
	{
		// Encoding is skipped when a pass-through envelope already exists or there is no output
		// signature. In the second case responseEnvelope stays null.
		if ((this.responseEnvelope == null) && (this.bodyOutputSignature != null))
		{
			NSField[] fields = this.bodyOutputSignature.getFields();

			if ((fields != null) && (fields.length == 1) && (fields[0] instanceof NSRecord))
			{
				// A signature with a single record field is unwrapped only when the pipeline has
				// no entry of that record's name. In that case the record's children are looked up
				// directly at the top level of the pipeline.
				if (!servicePipelineCursor.first(fields[0].getName()))
				{
					fields = ((NSRecord) fields[0]).getFields();
				}
			}

			IData dataToEncode = IDataFactory.create();
			IDataCursor dataToEncodeCursor = dataToEncode.getCursor();
			if (fields != null)
			{
				Map<String, Integer> duplicateFields = new HashMap<String, Integer>(fields.length);

				for (NSField oneField : fields)
				{
					// Duplicate fields based processing----START
					int fieldCount = 0;

					if (duplicateFields.containsKey(oneField.getName()))
					{
						fieldCount = duplicateFields.get(oneField.getName());
						fieldCount++;
					}

					duplicateFields.put(oneField.getName(), fieldCount);
					// Duplicate fields based processing----END

					if (servicePipelineCursor.first(oneField.getName()))
					{
						// This steps the cursor forward to the fieldCount-th further match. If it
						// runs out, fieldCount stays above zero and nothing is copied for this
						// occurrence.
						for (; fieldCount > 0; fieldCount--)
						{
							if (!servicePipelineCursor.next(oneField.getName()))
							{
								break;
							}
						}

						if (fieldCount == 0)
						{
							dataToEncodeCursor.insertAfter(oneField.getName(), servicePipelineCursor.getValue());
						}
					}
				}
			}
			dataToEncodeCursor.destroy();

			/**
			 * The root element name is taken from the out message QName unless
			 * the WSD is a doc-literal WSDL-based descriptor that was not
			 * created from an IS generated WSDL.
			 */
			if ((this.styleAndUse != CoderConstants.STYLE_USE.document_literal) ||
					(this.wsd.getWSDType() != 2) ||
					WSDUtil.isWSDCreatedFromISGeneratedWSDL(this.wsd, this.wsRequestBody) || WSDUtil.isWSDCreatedFromISGeneratedWSDL(	this.wsd,
																																		this.wsResponseBody))
			{
				QName elementQName = this.inContext.getOutMessageQName();
				getSOAPCoder(false).getAxiomSoapCoderContext().setRootElementName(	com.wm.util.QName.create(	elementQName.getNamespaceURI(),
																													elementQName.getLocalPart()) );
			}

			if (this.wsd.getWSDType() == 2)
			{
				/*
				 * To hide the child element name from child element when
				 * unqualified is used.
				 */
				getSOAPCoder(false).getAxiomSoapCoderContext().setEncodeQName(false);
			}
			else if (this.styleAndUse == CoderConstants.STYLE_USE.rpc_encoded)
			{
				// rpc-encoded responses also need the input record on the coder context.
				getSOAPCoder(false).getAxiomSoapCoderContext().setInputRecord(this.bodyInputSignature);
			}

			this.responseEnvelope = getSOAPCoder(false).encodeSOAPEnvelope(dataToEncode, this.bodyOutputSignature);
		}
	}

	/**
	 * Extracting the com.wm.app.b2b.server.saaj.SOAPMessage from the
	 * soapResponseData in the service pipeline and creates the response
	 * SOAPEnvelope from it.
	 * 
	 * @param servicePipelineCursor -service pipeline cursor
	 * @throws AxisFault - AxisFault if the object is not in the right type.
	 * @throws AxiomCoderException - AxiomCoderException
	 */
	private void extractSOAPResponseFromPipeline(IDataCursor servicePipelineCursor) throws AxisFault, AxiomCoderException
	{
		Object responseMessage = IDataUtil.get(servicePipelineCursor, "soapResponseData");
		// A missing soapResponseData leaves responseEnvelope unchanged. A wrong type or a SOAP
		// version different from the request is a receiver fault.
		if (responseMessage != null)
		{
			if (!(responseMessage instanceof com.wm.app.b2b.server.saaj.SOAPMessage))
			{
				ServiceException se =
					new ServiceException(	SOAPExceptionBundle.class, SOAPExceptionBundle.NOT_A_SOAP_MESSAGE, "",
											new Object[] { "soapResponseData" } );
				throw new AxisFault(this.requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), null);
			}

			if (!((com.wm.app.b2b.server.saaj.SOAPMessage) responseMessage).getProtocol().equals(this.soapVersion))
			{
				ServiceException se =
					new ServiceException(	SOAPExceptionBundle.class, SOAPExceptionBundle.WSD_SOAP_RESPONSE_VERSION_MISMATCH,
											"", new Object[] { ((com.wm.app.b2b.server.saaj.SOAPMessage) responseMessage).getProtocol(), this.soapVersion } );
				throw new AxisFault(this.requestEnvelope.getVersion().getReceiverFaultCode(), se.getLocalizedMessage(), null);
			}

			this.responseEnvelope = WSStackUtils.createAxisSoapEnvelope((com.wm.app.b2b.server.saaj.SOAPMessage) responseMessage);
		}
	}

	/**
	 * Create the SOAP fault and throws AxisFault if the service returned fault
	 * data or a cause is given. SOAP fault is created using the details
	 * provided by the service. Returns without throwing when there is neither
	 * fault data nor a cause.
	 * <br>
	 * <tt>
	 * Ex: <br>
	 * 
	 * SOAP:Fault Reason/Text 
	 * defaultReason
	 * SOAP:Fault Detail/&lt;QName>
	 * </tt>
	 * 
	 * @param defaultReason - default fault reason
	 * @param originalCause - exception caught by AxisFault if any
	 * @throws Exception - Exception
	 * @throws AxisFault - AxisFault
	 */
	private void buildAndThrowAxisFault(String defaultReason, Throwable originalCause) throws Exception, AxisFault
	{
		WSFault[] faults = null;
		if (this.wsResponseMessage != null)
		{
			faults = this.wsResponseMessage.getFaults();
		}
		if (faults == null)
		{
			faults = new WSFault[0];
		}

		IDataCursor servicePipelineCursor = null;

		servicePipelineCursor = this.servicePipeline.getCursor();

		IData soapFaultData = IDataUtil.getIData(servicePipelineCursor, "$fault");

		IDataCursor soapFaultDataCursor = null;

		if (soapFaultData != null)
		{
			soapFaultDataCursor = soapFaultData.getCursor();
		}

		servicePipelineCursor.destroy();

		Object faultDetailData = null;
		NSRecord faultRecord = null;
		com.wm.util.QName faultWrapperQName = null;
		WSFault wsFault = null;
		for (WSFault oneFault : faults)
		{
			// If fault detail is present in soap fault then prefer that.
			if (soapFaultData != null)
			{
				// The fault element name is used for looking up the fault data.
				faultDetailData =
					IDataWmPathProcessor.getNode(soapFaultData, "detail/" + oneFault.getName());
			}

			if (!(faultDetailData instanceof IData))
			{
				// The fault element name is used for looking up the fault data.
				faultDetailData = IDataWmPathProcessor.getNode(this.servicePipeline, oneFault.getName());
			}

			if (faultDetailData instanceof IData)
			{
				wsFault = oneFault;
				break;
			}
		}

		if (wsFault != null)
		{
			faultRecord = wsFault.getNSRecord();

			// The wrapper name comes from the fault record's universal name when it has one.
			// Otherwise it is the WSD target namespace plus the fault name.
			if (((this.wsd != null) && (this.wsd.getWSDType() == 1)) || (wsFault.isAddedByClient()))
			{
				String namespaceURI = this.wsd.getTargetNamespace();
				String localName = wsFault.getName();

				com.wm.util.QName faultUniversalName = faultRecord.getUniversalName();
				if (faultUniversalName != null)
				{
					namespaceURI = faultUniversalName.getNamespace();
					if (faultUniversalName.getLocalName() != null)
					{
						localName = faultUniversalName.getLocalName().toString();
					}
				}
				faultWrapperQName = com.wm.util.QName.create(namespaceURI, localName);
			}
		}

		// If no declared fault matched, the generic detail record of $fault is used instead. It is
		// encoded with a null record and a null wrapper name.
		if ((faultDetailData == null) && (soapFaultData != null))
		{
			faultDetailData = IDataUtil.getIData(soapFaultDataCursor, "detail");
		}

		// With no cause, no detail and no $fault, there is nothing to report and the caller
		// carries on normally.
		if ((originalCause == null) && (faultDetailData == null) && (soapFaultData == null))
		{
			return;
		}

		if (soapFaultData == null)
		{
			soapFaultData = IDataFactory.create();
			soapFaultDataCursor = soapFaultData.getCursor();
		}

		IData[] reasons = IDataUtil.getIDataArray(soapFaultDataCursor, "reasons");
		boolean isDefaultFaultReasonAdded = false;
		if ((reasons == null) || (reasons.length == 0))
		{
			// The root locale yields the tag "und". That tag is sent as an empty lang, not as a
			// literal "und".
			String lang = InvokeState.getCurrentLocale().toLanguageTag();
			if (lang.equals("und"))
			{
				lang = "";
			}
			// A default reason is added only when the service supplied none, so reasons the
			// service set are kept as given.
			IDataUtil.put(	soapFaultDataCursor, "reasons",
							new IData[] { IDataFactory.create( new String[][] {
							{ "*body", defaultReason },
							{ "@lang", lang } } ) } );
			
			isDefaultFaultReasonAdded = true;
		}

		OMElement encodedFaultDetailElement = null;
		if (faultDetailData instanceof IData)
		{
			AxiomSoapCoder soapCoder = getSOAPCoder(false);
			if (this.wsd.getWSDType() == 2)
			{
				/*
				 * To hide the child element name from child element when
				 * unqualified is used
				 */
				if (wsFault != null)
				{
					if (!wsFault.isAddedByClient())
					{
						getSOAPCoder(false).getAxiomSoapCoderContext().setEncodeQName(false);
					}
					else
					{
						getSOAPCoder(false).getAxiomSoapCoderContext().addUserAddedRecord(	wsFault.getNSRecord().getNSName() );
					}
				}
			}
			soapCoder.getAxiomSoapCoderContext().setRootElementName(faultWrapperQName);
			Iterator<OMNode> faultDetails = soapCoder.encodeOMElement((IData)faultDetailData, faultRecord);
			if (faultDetails != null)
			{
				while (faultDetails.hasNext())
				{
					OMNode tempfaultDetail = faultDetails.next();
					// Only the last element node of the encoded detail is kept. Text and other
					// node types are skipped.
					if ((tempfaultDetail != null) && (tempfaultDetail.getType() == OMNode.ELEMENT_NODE))
					{
						encodedFaultDetailElement = (OMElement) tempfaultDetail;
					}
				}
			}
		}

		AbstractSOAPServices soapServices =
			AbstractSOAPServices.getSOAPServices(MessageContextType.AXIS2_MESSAGE_CONTEXT);
		SOAPFactory soapFactory = (SOAPFactory) soapServices.getSOAPFactory(this.soapVersion);
		SOAPEnvelope dummyFaultEnvelope = soapFactory.createSOAPEnvelope();
		SOAPBody sb = soapFactory.createSOAPBody(dummyFaultEnvelope);
		SOAPFault sf = soapFactory.createSOAPFault(sb);

		soapServices.updateFaultBlock(dummyFaultEnvelope, this.soapVersion, soapFaultData);

		if (encodedFaultDetailElement != null)
		{
			SOAPFaultDetail detail = dummyFaultEnvelope.getBody().getFault().getDetail();
			if (detail == null)
			{
				detail = soapFactory.createSOAPFaultDetail();
				sf.setDetail(detail);
			}

			detail.addDetailEntry(encodedFaultDetailElement);
		}
		else if (originalCause != null)
		{
			soapServices.setFaultDetailFromException(dummyFaultEnvelope, this.soapVersion, soapFactory, originalCause);
		}

		AxisFault af = new AxisFault(dummyFaultEnvelope.getBody().getFault());

		if (soapFaultDataCursor != null)
		{
			// The default reason added above is removed again so that the service's $fault record
			// is left as the service built it.
			if ( isDefaultFaultReasonAdded )
			{
				IDataUtil.remove(	soapFaultDataCursor, "reasons" );
			}

			soapFaultDataCursor.destroy();
		}

		// A fault action declared on the fault wins. Otherwise one is generated unless the WSD
		// uses the submission addressing version, in which case it is left unset here.
		if (wsFault != null)
		{
			if (wsFault.getAction() != null)
			{
				af.setFaultAction(wsFault.getAction());
			}
			else if (!this.wsd.isAddressingVersionSubmission())
			{
				af.setFaultAction(WSDUtil.generateFaultWSAAction(this.wsd, this.operation, wsFault, this.binder.getPortTypeName()));
			}
		}

		throw af;
	}

	/**
	 * Initialize Axiom SOAPCoder instance.
	 * 
	 * @param isWSDCreatedFromISGeneratedWSDL - isWSDCreatedFromISGeneratedWSDL
	 * @return - AxiomSoapCoder
	 */
	private AxiomSoapCoder getSOAPCoder(boolean isWSDCreatedFromISGeneratedWSDL)
	{
		// The coder is created once and cached. The isWSDCreatedFromISGeneratedWSDL flag of the
		// first call fixes its context, and later calls return the same instance whatever flag
		// they pass.
		if (this.soapCoder != null)
		{
			return this.soapCoder;
		}

		AxiomSoapCoderContext coderContext =
			new AxiomSoapCoderContext(	this.wsd, this.soapVersion, true, (this.wsd.getWSDType() == 2)
					? true : false, isWSDCreatedFromISGeneratedWSDL, WSStackUtils.getEncoding(this.requestEnvelope), true);
		this.soapCoder = SoapCoderFactory.createAxiomSoapCoder(this.styleAndUse);
		this.soapCoder.setAxiomSoapCoderContext(coderContext);

		return this.soapCoder;
	}

	/**
	 * In this method, information of the service and incoming SOAP request is
	 * used to access IS service. It extracts InvokeState instance from which
	 * service is accessed, resolves the WSD, binder and operation and prepares
	 * the service pipeline.
	 * 
	 * @throws Exception - Exception
	 * @throws AxisFault - AxisFault if the endpoint service is not found.
	 */
	private void initializeAdapterState() throws Exception, AxisFault
	{
		this.invokeState = InvokeState.getCurrentState();

		this.soapAction = inContext.getSOAPAction();
		// A missing SOAP action becomes an empty string, so the SERVICE_NOT_FOUND message never
		// receives null.
		if (this.soapAction == null)
		{
			this.soapAction = "";
		}

		WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(inContext);
		this.wsd = WSStackUtils.getNSWSDescriptor(property);
		this.binder = WSStackUtils.getWSBinder(property);
		this.operation = WSStackUtils.getWSOperation(property);

		this.requestEnvelope = this.inContext.getSOAPEnvelope();
		// An incomplete MTOM or SwA envelope is fully built with its attachments before use, so
		// body parts are available to the decoder.
		if (!this.requestEnvelope.isComplete() && (this.inContext.isDoingMTOM() || this.inContext.isDoingSwA()))
		{
			this.requestEnvelope.buildWithAttachments();
		}
		this.soapVersion = WSStackUtils.getSOAPProtocol(this.requestEnvelope);

		this.endpointService = (BaseService) this.operation.getService();

		this.wsRequestMessage = this.operation.getWSRequest();
		this.wsResponseMessage = this.operation.getWSResponse();

		if (this.endpointService == null)
		{
			ServiceException se = new ServiceException(	SOAPExceptionBundle.class, SOAPExceptionBundle.SERVICE_NOT_FOUND, "",
														new Object[] { this.soapAction } );
			throw new AxisFault(this.requestEnvelope.getVersion().getSenderFaultCode(), se.getLocalizedMessage(), null);
		}

		invokeState.setSOAPServiceStatelessStatus(this.endpointService.isStateless());

		this.styleAndUse = SoapUtil.deriveStyleAndUse(this.binder.getBindingStyle(), this.binder.getBindingUse());

		// A pipeline already placed on the in context is reused; otherwise a new one is started.
		this.servicePipeline = (IData) inContext.getProperty("servicePipeline");

		if (this.servicePipeline == null)
		{
			this.servicePipeline = IDataFactory.create();
		}
	}

	public static MessageContext createFaultMessageContext(	MessageContext inMessageContext,
															Exception exception ) throws AxisFault
	{
		return createFaultMessageContext(inMessageContext, exception, true);
	}

	/**
	 * Create a MessageContext which is used to return SOAPFault messages
	 * on the outgoing path.
	 * 
	 * @param inMessageContext - inMessageContext
	 * @param exception - exception
	 * @param isHandlingSOAPRequest - isHandlingSOAPRequest
	 * @return soap fault message context
	 * @throws AxisFault - AxisFault
	 */
	public static MessageContext createFaultMessageContext(	MessageContext inMessageContext,
															Exception exception,
															boolean isHandlingSOAPRequest ) throws AxisFault
	{
		if (exception instanceof AxisFault)
		{
			AxisFault fault = (AxisFault) exception;
			if (fault.getFaultAction() == null)
			{
				// A default fault action is chosen from the addressing version of the request: the
				// 2004/08 namespace gets its own fault action, and anything else gets the 2005/08
				// one. An action already set is kept.
				if ("http://schemas.xmlsoap.org/ws/2004/08/addressing".equals(inMessageContext.getProperty("WSAddressingVersion")))
				{
					fault.setFaultAction("http://schemas.xmlsoap.org/ws/2004/08/addressing/fault");
				}
				else
				{
					fault.setFaultAction("http://www.w3.org/2005/08/addressing/fault");
				}
			}
		}
		MessageContext faultContext = MessageContextBuilder.createFaultMessageContext(inMessageContext, exception);
		faultContext.setAxisService(inMessageContext.getAxisService());
		faultContext.setAxisServiceGroup(inMessageContext.getAxisServiceGroup());
		faultContext.setAxisOperation(inMessageContext.getAxisOperation());
		faultContext.setOperationContext(inMessageContext.getOperationContext());

		// A failure reason already recorded on the in context takes precedence over the given
		// exception.
		Exception ex = inMessageContext.getFailureReason();
		if (ex != null)
		{
			faultContext.setFailureReason(ex);
		}
		else
		{
			faultContext.setFailureReason(exception);
		}

		/*
		 * If the service fault was already processed, the envelope of the
		 * incoming context is reused; otherwise a SOAP fault is built only
		 * when a SOAP request is being handled.
		 */
		if ("true".equals(inMessageContext.getProperty("$IS.SERVICE.FAULT.PROCESSED")))
		{
			faultContext.setEnvelope(inMessageContext.getEnvelope());
		}
		else
		{
			if (isHandlingSOAPRequest)
			{
				SOAPEnvelope faultEnvelope = WSStackUtils.buildSOAPFault(exception, inMessageContext);
				faultContext.setEnvelope(faultEnvelope);
			}
		}

		return faultContext;
	}

	private boolean checkForDataValidity(IData values, NSRecord record)
	{
		boolean valid = true;
		record.getName();

		NSField[] children = record.getFieldNodes();

		IDataCursor idc = values.getCursor();

		// Each declared field moves the cursor forward by name. Any entry left after the last
		// declared field, such as an extra trailing key, makes the input invalid.
		for (int idx = 0; idx < children.length; idx++)
		{
			// Move the cursor past each field declared in the record.
			idc.next(children[idx].getName());
		}

		if (idc.hasMoreData())
		{
			return false;
		}

		return valid;
	}
}
