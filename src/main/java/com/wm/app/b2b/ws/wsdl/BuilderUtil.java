/*
 * Builds FlowModel objects from a parsed WSD, one per port-type operation that is reachable
 * through a SOAP binding and a matching service port. It also reads binding, operation and body
 * extension elements to classify those operations. setBindings must run before setSvcAndPorts,
 * because setSvcAndPorts reads each model's bindings. The per-operation queries (isRPC, isEncoded,
 * getSoapAction, getSoapNS and the HTTP and MIME helpers) look up the model's operation name on a
 * binding. Problems go to Builder.registerError as FlowBuilderMessageBundle keys rather than
 * exceptions, and composeError and composeWarning build the IData records for such reports.
 * convertFlowModelToWSDLDocTypeModel copies a filled model into a WSDLDocTypeModel.
 */
package com.wm.app.b2b.ws.wsdl;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.app.b2b.ws.wsdl.resources.FlowBuilderMessageBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.Signature;
import com.wm.lang.wsdl.WSD;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class BuilderUtil {

	private static final boolean debug = false;

	public static final String FAILURE = "FAILURE";

	/**
	 * Attribute names with a null namespace, matching how WSDL writes style, use, verb and
	 * transport on binding and body extension elements.
	 */
	public final static QName NULL_BIND_STYLE = QName.create(null, "style");
	public final static QName NULL_BIND_USE = QName.create(null, "use");
	public final static QName NULL_BIND_VERB = QName.create(null, "verb");
	public final static QName NULL_BIND_TRANSPORT = QName.create(null,"transport");

	/**
	 * Key names published for other code; none of them is read inside this class.
	 */
	public static final String SWITCH_PORT = "_port";
	public static final String SWITCH_URL = "_url";
	public static final String SWITCH_TIMEOUT = "timeout";
	public static final String SWITCH_TRANSPORTHEADERS = "transportHeaders";
	public static final String SWITCH_MESSAGE_ADDRESSING_PROPERTIES = "messageAddressingProperties";
	public static final String SWITCH_OUTPUT_MESSAGE_ADDRESSING_INFO = "messageAddressingInfo";
	public static final String SWITCH_RELIABLE_MESSAGING_PROPERTIES = "reliableMessagingProperties";
	public static final String SWITCH_OUTPUT_RELIABLE_MESSAGING_INFO = "reliableMessagingInfo";
	public static final String SWITCH_ENDPOINTALIAS = "endpointAlias";
	public static final String MESSAGE_NUMBER = "messageNumber";

	public static FlowModel[] getFlowModels(WSD wsd) throws Exception {
		// A null operation filter keeps every operation.
		return getFlowModels(wsd,null);
	}

	/**
	 * Each folder with operations is matched against SOAP bindings (protocol 2) whose port type is
	 * that same Folder object, compared by reference. Then the first service port using one of
	 * those bindings is searched for. Only if such a port exists does each operation passing the
	 * filter become a FlowModel holding just the folder QName and the operation. Bindings, ports
	 * and services are added later by setBindings and setSvcAndPorts.
	 */
	public static FlowModel[] getFlowModels(WSD wsd, Set<String> requiredoperations) throws Exception {
		Folder[] folders = wsd.getFolders();
		Vector flowMdlHldr = new Vector();
		// For each folder/portType in the WSD ...
		for (int i = 0; i < folders.length; i++) {
			QName qname = folders[i].getQName();
			// Get the operation(s) for each portType.
			Operation[] operations = folders[i].getOperations();
			if (operations != null) {
				// Look for all the bindings that are associated with this
				// folder ...
				ArrayList<Binding> foundBinding = new ArrayList();
				// For each binding in the WSD ...
				Binding[] bindings = wsd.getBindings();
				if (bindings != null) {
					for (int j = 0; j < bindings.length; j++) {
						// If the portType of the binding is equal to the folder
						// and the protocol is SOAP, add to array ...
						if ((bindings[j].getPortType() == folders[i])
								&& (bindings[j].getProtocol() == 2))
							foundBinding.add(bindings[j]);
					}
				}
				if (!foundBinding.isEmpty()) {
					// When the WSD has a current service, only that service is searched; otherwise
					// every service in the WSD is searched.
					Service[] srvs = new Service[1];
					srvs[0] = wsd.getCurrentService();
					if(srvs[0] == null)
						srvs = wsd.getServices();
					// With no services the loop below runs zero times, so no port is found and
					// this folder yields no models.
					if(srvs == null)
						srvs = new Service[0];
					Port thePort = null;
					//If there is a currentService, this will return with only it in the array ..
					for (int ii = 0; ii < srvs.length; ii++) {
						String svcName = srvs[ii].getQName().getNCName();
						Port[] allPorts = srvs[ii].getPorts();
						for (int j = 0; j < allPorts.length; j++) {
							// A port qualifies only if its binding is in the list found above
							// (contains uses equals) and its declared service name equals the
							// service's NCName.
							if (foundBinding.contains(allPorts[j].getBinding())
									&& (svcName != null && svcName
									.equals(allPorts[j].getServiceName()))) {
								thePort = allPorts[j];
								break;
							}
						} // End of port
						if(thePort != null) //Got our endpoint port, we don't want any others ...
							break;
					} // End of services
					// The port itself is not kept; it only decides whether this folder's
					// operations become models.
					if(thePort != null) {
						for (int x = 0; x < operations.length; x++) {
									// An empty set acts like null and keeps everything; a set
									// holding only "getQuote" keeps just the operation with that
									// name.
									if(requiredoperations == null || requiredoperations.isEmpty() || requiredoperations.contains(operations[x].getName())) {
											FlowModel fm = new FlowModel();
											fm.setFolderQName(qname);
											fm.setOperation(operations[x]);
											flowMdlHldr.addElement(fm);
										}
							}

					}
				} // End find bindings
			} // End null operation
		} // End of folders
		// Callers get null, not an empty array, when no folder had a matching SOAP port.
		if (flowMdlHldr.size() == 0) {
			return null;// If no value, return null
		} else {
			FlowModel[] fmArray = new FlowModel[flowMdlHldr.size()];
			flowMdlHldr.copyInto(fmArray);
			return fmArray;
		}
	}

	// Adds to each flow model the bindings of its port type that define its
	// operation. Returns false if a binding has no port type.
	public static boolean setBindings(FlowModel[] fmArray, WSD wsd, Builder build) throws Exception {
		// Get the bindings ...
		Binding[] bindings = wsd.getBindings();
		// Each model is checked against every binding, so 3 models and 2 bindings mean 6 port-type
		// checks. The first binding without a port type returns false at once, leaving earlier
		// models already filled.
		for (int i = 0; i < fmArray.length; i++) {
			String name = fmArray[i].getName();
			for (int x = 0; x < bindings.length; x++) {
				// Get the binding's folder ...
				QName bindFldrQName = getFldrQNameFrmBind(bindings[x], build);
				// getFldrQNameFrmBind has already registered ERROR_BINDING_BAD_PORTTYPE before
				// returning null.
				if (bindFldrQName == null)
					return false;
				// get the flow folder
				QName fmFldrQName = fmArray[i].getFolderQName();
				// if they are the same, then the binding can be used for this
				// port type
				if (bindFldrQName.equals(fmFldrQName)) {
					OperationBindingInfo op = bindings[x]
							.getOperationInfo(name);
					// A binding is added only when it has operation info under the model's
					// operation name, so a model may end up with no bindings.
					if (op != null)
						fmArray[i].addBinding(bindings[x]);
				}
			}
		}
		return true;
	}

	// Set the service and ports in the flow model array ...
	public static void setSvcAndPorts(FlowModel[] fmArray, WSD wsd, Builder build)
			throws Exception {
		// Get the services from the wsd ...
		Service[] services = wsd.getServices();
		// Registers a single warning, and the models keep no ports or services.
		if(services == null) {
			build.registerError(FlowBuilderMessageBundle.WARNING_NO_SERVICE_WARN);
			return;
		}
		// Runs over services, then models, then ports, then the model's bindings. A model gains
		// every port whose binding QName equals one of its bindings, and gains the service if at
		// least one of that service's ports matched.
		for (int i = 0; i < services.length; i++) {
			// Get the ports from the service ...
			Port[] ports = services[i].getPorts();
			if (ports != null) {
				// for each flow model ...
				for (int x = 0; x < fmArray.length; x++) {
					// Initialize flag ...
					boolean addService = false;
					// Get the binding that the flow model uses ...
					Binding[] bindings = fmArray[x].getBindings();
					// For each port ...
					for (int y = 0; y < ports.length; y++) {
						QName portBindQName = getBindQNameFrmPort(ports[y]);
						// A port without a binding, or a model whose bindings are still null,
						// registers WARNING_PORT_BAD_BINDING. Since this is checked per model, one
						// such port yields one warning for each model.
						if (portBindQName != null && bindings != null) {
							// For each binding ...
							for (int z = 0; z < bindings.length; z++) {
								// Get the binding
								QName fmBindQName = bindings[z].getQName();
								// If equal, then set the service also ...
								if (portBindQName.equals(fmBindQName)) {
									addService = true;
									// A port is added once for each of the model's bindings that
									// matches it.
									fmArray[x].addPort(ports[y]);
								}
							}
						}
						else {
							build.registerError(FlowBuilderMessageBundle.WARNING_PORT_BAD_BINDING);
						}
					} // End port
					// The service is added at most once per model, after all its ports are
					// checked.
					if (addService)
						fmArray[x].addService(services[i]);
				} // End flow model
			}
			else {
				// Registered once per service that has no ports, independent of the models.
				build.registerError(FlowBuilderMessageBundle.WARNING_SVC_NO_PORTS);
			}
		} // End service
	}

	/**
	 * Returns the QName of the binding's port type. A binding without a port type registers an
	 * error on build and returns null, which setBindings treats as failure.
	 */
	public static QName getFldrQNameFrmBind(Binding binding, Builder build) {
		Folder fldr = binding.getPortType();
		if (fldr == null) {
			build.registerError(FlowBuilderMessageBundle.ERROR_BINDING_BAD_PORTTYPE);
			return null;
		}
		return (fldr.getQName());
	}

	/**
	 * Null means the port has no binding; setSvcAndPorts reports that as a bad binding.
	 */
	public static QName getBindQNameFrmPort(Port port) {
		Binding binding = port.getBinding();
		if (binding == null)
			return null;
		else
			return (binding.getQName());
	}

	/**
	 * Only SOAP bindings can be RPC. The binding-level style, read from the SOAP 1.1 binding
	 * element or else the 1.2 one, must map to SOAP_RPC. A missing style maps to SOAP_MSG and so
	 * gives false. The operation-level style can then override it: rpc on the binding but document
	 * on the operation gives false.
	 */
	public static boolean isRPC(Binding bind, FlowModel fm, Builder build)
			throws Exception {
		ExtendedElement ee1;
		String bindingLabel;

		int protocol = bind.getProtocol();
		// first determine protocol (1 = HTTP, 2 = SOAP) ...
		switch (protocol) {
			case 1:
				return (false);
			case 2:
			{
				ee1 = bind.getExtendedElement(WSDLKeys.SOAP_BINDING_1_1);
				if (ee1 == null) {
					ee1 = bind.getExtendedElement(WSDLKeys.SOAP_BINDING_1_2);
					if (ee1 == null)
						return (false);
				}
				ExtendedAttribute styleEa = ee1.getExtAttr(NULL_BIND_STYLE);
				bindingLabel = getSOAPStyleValue(styleEa, build);
				if (bindingLabel != null && bindingLabel.equals("SOAP_RPC")) {
					bindingLabel = getSOAPProtocolLabel(bind, fm, build);
					// A null label means the operation declares no style, so the binding's rpc
					// style stands. UNKNOWN from an unrecognised operation style gives false.
					if (bindingLabel != null && !bindingLabel.equals("SOAP_RPC"))
						return (false);
					return (true);
				} else
					return (false);
			}
			default:
				return (false);
		}
	}

	/**
	 * The input body's use attribute decides whenever the input has a soap:body or soap12:body
	 * element. The output body is consulted only when the input has none, so input use=literal
	 * with output use=encoded gives false.
	 */
	public static boolean isEncoded(Binding bind, FlowModel fm, Builder build)
			throws Exception {
		ExtendedElement ee;
		ExtendedAttribute useEa;

		int protocol = bind.getProtocol();
		// first determine protocol (1 = HTTP, 2 = SOAP) ...
		switch (protocol) {
			case 1:
				return (false);
			case 2:
			{
				OperationBindingInfo obi = bind.getOperationInfo(fm.getName());
				if (obi != null) {
					Signature input = obi.getInput();
					if (input != null) {
						// The SOAP 1.1 body is examined first, then the SOAP 1.2 body.
						ee = input.getExtendedElement(SOAP_SOAP_BODY);
						if (ee == null)
							ee = input.getExtendedElement(SOAP12_SOAP_BODY);
						if (ee != null) {
							useEa = ee.getExtAttr(NULL_BIND_USE);
							return (isUseEncoded(useEa));
						}
					}
					Signature output = obi.getOutput();
					if (output != null) {
						ee = output.getExtendedElement(SOAP_SOAP_BODY);
						if (ee == null)
							ee = output.getExtendedElement(SOAP12_SOAP_BODY);
						if (ee != null) {
							useEa = ee.getExtAttr(NULL_BIND_USE);
							return (isUseEncoded(useEa));
						}
					}
				}
				return (false);
			}
			default:
				return (false);
		}
	}

	/**
	 * Only the exact, case-sensitive value encoded gives true; literal, any other value, a null
	 * value or a missing attribute all give false.
	 */
	public static boolean isUseEncoded(ExtendedAttribute useEa) {
		boolean use = false;
		if (useEa != null && useEa.getValue() != null) {
			if (useEa.getValue().equals("encoded"))
				use = true;
			else if (useEa.getValue().equals("literal"))
				use = false;
		} else
			use = false;
		return (use);
	}

	// Determine the protocol label of a binding.
	// Example values: HTTP_GET, HTTP_POST, SOAP_RPC, SOAP_MSG
	public static String getProtocolLabel(Binding bind, Builder build)
			throws Exception {
		ExtendedElement ee1;
		ExtendedElement ee2;
		String bindingLabel = null;

		int protocol = bind.getProtocol();
		// first determine protocol (1 = HTTP, 2 = SOAP, 3 = MIME) ...
		switch (protocol) {
			// For HTTP bindings the verb maps GET to HTTP_GET and POST to HTTP_POST. Any other
			// verb, or no verb, registers an error and returns null.
			case 1:
				ee2 = bind.getExtendedElement(WSDLKeys.HTTP_BINDING);
				if (ee2 == null) {
					build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_NO_EXT_ELEMENT, WSDLKeys.HTTP_BINDING.toString());
					return null;
				}
				ExtendedAttribute verbEa = ee2.getExtAttr(NULL_BIND_VERB);
				if (verbEa != null && verbEa.getValue() != null) {
					if (verbEa.getValue().equals("GET"))
						bindingLabel = "HTTP_GET";
					else if (verbEa.getValue().equals("POST"))
						bindingLabel = "HTTP_POST";
					else {
						build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_UNSUPPORTED_VERB);
						return null;
					}
				} else {
					build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_NO_VERB);
					return null;
				}
				break;
			// A SOAP binding needs a transport attribute naming SOAP over HTTP (exact match) or
			// SOAP over JMS (case-insensitive match). The label then comes from the style
			// attribute: no style yields SOAP_MSG, and an unrecognised style registers an error
			// and yields UNKNOWN.
			case 2:
				ee1 = bind.getExtendedElement(WSDLKeys.SOAP_BINDING_1_1);
				if (ee1 == null) {
					ee1 = bind.getExtendedElement(WSDLKeys.SOAP_BINDING_1_2);
					if (ee1 == null) {
						build.registerError(FlowBuilderMessageBundle.ERROR_SOAP_BIND_NO_EXT_ElEMENT, WSDLKeys.SOAP_BINDING_1_1.toString());
						return null;
					}
				}
				ExtendedAttribute transportEa = ee1
						.getExtAttr(NULL_BIND_TRANSPORT);
				if (transportEa != null) {
					String soapTran = transportEa.getValue();
					if (soapTran == null) {
						build.registerError(FlowBuilderMessageBundle.ERROR_SOAP_NO_TRANS);
						return null;
					}
					// Only SOAP over HTTP and SOAP over JMS transports are supported.
					else if (!soapTran.equals("http://schemas.xmlsoap.org/soap/http") && !soapTran.equalsIgnoreCase("http://www.w3.org/2010/soapjms/")) {
						build.registerError(FlowBuilderMessageBundle.ERROR_SOAP_UNSUPPORTED_TRANS);
						return null;
					}
				} else {
					build.registerError(FlowBuilderMessageBundle.ERROR_SOAP_NO_TRANS_ATTR);
					return null;
				}
				ExtendedAttribute styleEa = ee1.getExtAttr(NULL_BIND_STYLE);
				bindingLabel = getSOAPStyleValue(styleEa, build);
				break;
			case 3:
				build.registerError(FlowBuilderMessageBundle.ERROR_MIME_UNSUPPORTED);
				return null;
			case 5000:
				build.registerError(FlowBuilderMessageBundle.ERROR_BINDING_UNKWN_STYLE);
				return (null);
			// Any other protocol value returns null without registering an error.
			default:
				break;
		}
		return (bindingLabel);
	}

	/**
	 * Element names for the SOAP 1.1 and 1.2 operation and body extensions; every lookup below
	 * tries the 1.1 name first and falls back to 1.2.
	 */
	public final static QName SOAP_OPERATION = QName.create("http://schemas.xmlsoap.org/wsdl/soap/","operation");
	public final static QName SOAP12_OPERATION = QName.create("http://schemas.xmlsoap.org/wsdl/soap12/", "operation");
	public final static QName NULL_SOAP_ACTION = QName.create(null, "soapAction");
	public final static QName SOAP_SOAP_BODY = QName.create("http://schemas.xmlsoap.org/wsdl/soap/", "body");
	public final static QName SOAP12_SOAP_BODY = QName.create("http://schemas.xmlsoap.org/wsdl/soap12/", "body");
	public final static QName NULL_SOAP_NS = QName.create(null, "namespace");

	/**
	 * Reads the style on the operation's soap:operation element, or on soap12:operation if that is
	 * absent. It returns null when neither element or no style attribute exists, unlike the
	 * SOAP_MSG default of getSOAPStyleValue. The binding must hold operation info for the model's
	 * name, as it does when isRPC calls this.
	 */
	public static String getSOAPProtocolLabel(Binding bind, FlowModel fm, Builder build) {
		OperationBindingInfo obi = bind.getOperationInfo(fm.getName());
		ExtendedElement ee = obi.getExtendedElement(SOAP_OPERATION);
		if(ee == null)
			ee = obi.getExtendedElement(SOAP12_OPERATION);
		if (ee == null)
			return (null);
		ExtendedAttribute styleEa = ee.getExtAttr(NULL_BIND_STYLE);
		if (styleEa == null)
			return (null);
		else
			return (getSOAPStyleValue(styleEa, build));
	}

	/**
	 * Case-sensitive mapping of rpc to SOAP_RPC and document to SOAP_MSG; a missing attribute or
	 * value defaults to SOAP_MSG. Any other value registers ERROR_SOAP_UNRECOGNIZED_STYLE and
	 * returns UNKNOWN.
	 */
	public static String getSOAPStyleValue(ExtendedAttribute styleEa, Builder build) {
		String bindingLabel = null;
		if (styleEa != null && styleEa.getValue() != null) {
			if (styleEa.getValue().equals("rpc"))
				bindingLabel = "SOAP_RPC";
			else if (styleEa.getValue().equals("document"))
				bindingLabel = "SOAP_MSG";
			else {
				build.registerError(FlowBuilderMessageBundle.ERROR_SOAP_UNRECOGNIZED_STYLE);
				bindingLabel = "UNKNOWN";
			}
		} else {
			bindingLabel = "SOAP_MSG";
		}
		return (bindingLabel);
	}

	/**
	 * A null binding, missing operation info, a missing operation element or a missing soapAction
	 * attribute all become the empty string, so this overload never returns null.
	 */
	public static String getSoapAction(Binding binding, FlowModel fm) throws Exception {
		OperationBindingInfo obi = null;
		if (binding != null)
			obi = binding.getOperationInfo(fm.getName());
		String soapActionStr = getSoapAction(obi);
		if(soapActionStr == null)
			soapActionStr = "";
		return (soapActionStr);
	}

	/**
	 * Returns null whenever any step is missing; convertToOperations calls this directly, so its
	 * soapAction may be null.
	 */
	private static String getSoapAction(OperationBindingInfo obi) {
		String soapActionStr = null;
		ExtendedElement ee = null;
		if (obi != null) {
			ee = obi.getExtendedElement(SOAP_OPERATION);
			if(ee == null)
				ee = obi.getExtendedElement(SOAP12_OPERATION);
		}
		if (ee != null) {
			ExtendedAttribute ea = ee.getExtAttr(NULL_SOAP_ACTION);
			if (ea != null)
				soapActionStr = ea.getValue();
		}
		return (soapActionStr);
	}

	/**
	 * The namespace is taken only from the input body, so an operation with no input, no body
	 * element or no namespace attribute gives null.
	 */
	public static String getSoapNS(Binding binding, FlowModel fm) throws Exception {
		OperationBindingInfo obi = null;
		Signature input = null;
		String soapNSStr = null;
		if (binding != null)
			obi = binding.getOperationInfo(fm.getName());
		if (obi != null)
			input = obi.getInput();
		if (input != null) {
			ExtendedElement ee = input.getExtendedElement(SOAP_SOAP_BODY);
			if(ee == null)
				ee = input.getExtendedElement(SOAP12_SOAP_BODY);
			if (ee != null) {
				ExtendedAttribute ea = ee.getExtAttr(NULL_SOAP_NS);
				if (ea != null)
					soapNSStr = ea.getValue();
			}
		}
		return (soapNSStr);
	}
	/**
	 * Null binding or an unknown operation name gives null; the HTTP and MIME helpers below all
	 * start from this lookup.
	 */
	public static OperationBindingInfo getOperationBindingInfo(Binding binding, FlowModel fm) throws Exception {
		OperationBindingInfo obi = null;
		if (binding != null)
			obi = binding.getOperationInfo(fm.getName());
		return (obi);
	}

	/**
	 * Returns the location attribute of the operation's http:operation element, or null when there
	 * is no operation info or no such element.
	 */
	public static String getHTTPLocation(Binding binding, FlowModel fm) throws Exception {
		QName httpOp = QName.create("http://schemas.xmlsoap.org/wsdl/http/","operation");
		QName httpLoc = QName.create(null, "location");
		OperationBindingInfo obi = getOperationBindingInfo(binding, fm);
		ExtendedElement ee = null;
		String httpLocStr = null;
		if (obi != null)
			ee = obi.getExtendedElement(httpOp);
		if (ee != null) {
			ExtendedAttribute ea = ee.getExtAttr(httpLoc);
			httpLocStr = ea.getValue();
		}
		return (httpLocStr);
	}

	// Returns 0 for url-encoded input, 1 for url replacement, 2 for body input.
	public static int getInputType(Binding binding, FlowModel fm) throws Exception {
		QName urlEncoded = QName.create("http://schemas.xmlsoap.org/wsdl/http/","urlEncoded");
		QName urlReplace = QName.create("http://schemas.xmlsoap.org/wsdl/http/","urlReplacement");
		OperationBindingInfo obi = getOperationBindingInfo(binding, fm);
		Signature sig = null;
		ExtendedElement eeType = null;
		// urlEncoded is tested before urlReplacement, so an input carrying both reports 0. The
		// input signature must exist whenever operation info does. Neither element, or no
		// operation info at all, reports 2.
		if (obi != null) {
			sig = obi.getInput();
			eeType = sig.getExtendedElement(urlEncoded);
			if (eeType != null)
				return (0);
			eeType = sig.getExtendedElement(urlReplace);
			if (eeType != null)
				return (1);
			return (2);
		}
		return (2);
	}

	/**
	 * A multipartRelated input registers ERROR_HTTP_MULTIPART_INPT and returns null. Otherwise the
	 * type comes from getType, where a mime:mimeXml element gives text/xml.
	 */
	public static String getInputMimeType(Binding binding, FlowModel fm, Builder build) throws Exception {
		OperationBindingInfo obi = getOperationBindingInfo(binding, fm);
		Signature sig = null;
		String type = null;
		if (obi != null) {
			sig = obi.getInput();
			if(sig != null) {
				ExtendedElement multiPart = getMultipartElement(sig);
				if (multiPart != null) {
					build.registerError(FlowBuilderMessageBundle.ERROR_HTTP_MULTIPART_INPT);
					return (null);
				}
				type = getType(sig);
			}
		}
		return (type);
	}

	/**
	 * Looks at the operation's output signature, not its input.
	 */
	public static ExtendedElement getMultipartElement(Binding binding, FlowModel fm) throws Exception {
		OperationBindingInfo obi = getOperationBindingInfo(binding, fm);
		Signature sig = null;
		ExtendedElement multiPartEE = null;
		if (obi != null) {
			sig = obi.getOutput();
			if(sig != null)
				multiPartEE = getMultipartElement(sig);
		}
		return (multiPartEE);
	}

	public static ExtendedElement getMultipartElement(Signature sig) throws Exception {
		QName mimeMultiPart = QName.create("http://schemas.xmlsoap.org/wsdl/mime/","multipartRelated");
		ExtendedElement multiPartEE = null;
		if(sig != null) {
			multiPartEE = sig.getExtendedElement(mimeMultiPart);
		}
		return (multiPartEE);
	}

	/**
	 * Builds one row per child of the multipartRelated element: column 0 holds the mime:content
	 * type and column 1 its part name, so two parts give a 2x2 array. Each child must contain a
	 * mime:content element carrying both attributes. Returns null when the element reports no
	 * children list.
	 */
	public static String[][] getMimeMultiparts(ExtendedElement multiPartEE) throws Exception {
		QName mimeContent = QName.create("http://schemas.xmlsoap.org/wsdl/mime/","content");
		QName mimeType = QName.create(null, "type");
		QName mimePart = QName.create(null, "part");
		String[][] mimeParts = null;
		ExtendedElement[] partList = multiPartEE.getChildren();
		if (partList != null) {
			mimeParts = new String[partList.length][2];
			for (int i = 0; i < partList.length; i++) {
				ExtendedElement content = partList[i]
						.getChildByQName(mimeContent);
				ExtendedAttribute ea1 = content.getExtAttr(mimeType);
				mimeParts[i][0] = ea1.getValue();
				ExtendedAttribute ea2 = content.getExtAttr(mimePart);
				mimeParts[i][1] = ea2.getValue();
			}
		}
		return (mimeParts);
	}

	/**
	 * Output counterpart of getInputMimeType, without the multipart check.
	 */
	public static String getOutputType(Binding binding, FlowModel fm) throws Exception {
		OperationBindingInfo obi = getOperationBindingInfo(binding, fm);
		Signature sig = null;
		String partType = null;
		if (obi != null) {
			sig = obi.getOutput();
			if (sig != null)
				partType = getType(sig);
		}
		return (partType);
	}

	/**
	 * mime:mimeXml takes priority and gives text/xml. Otherwise the result is the type attribute
	 * of mime:content, or null when either the element or the attribute is missing. The signature
	 * must not be null.
	 */
	public static String getType(Signature sig) throws Exception {
		QName mimeContent = QName.create(
				"http://schemas.xmlsoap.org/wsdl/mime/", "content");
		QName mimeXml = QName.create("http://schemas.xmlsoap.org/wsdl/mime/",
				"mimeXml");
		QName mimeType = QName.create(null, "type");
		String partType = null;
		if (sig.getExtendedElement(mimeXml) != null)
			return "text/xml";
		ExtendedElement ee = sig.getExtendedElement(mimeContent);
		if (ee == null)
			return (null);
		ExtendedAttribute ea = ee.getExtAttr(mimeType);
		if (ea == null)
			return (null);
		partType = ea.getValue();
		return partType;

	}

	/**
	 * Prints the QName of each extension element or attribute to standard output; any other array
	 * type prints nothing.
	 */
	public static void examineQNames(Object[] qNameList) {
		if (qNameList instanceof ExtendedElement[]) {
			ExtendedElement[] eeList = (ExtendedElement[]) qNameList;
			for (int i = 0; i < eeList.length; i++)
				System.out.println("ExtendedElement QName = "
						+ eeList[i].getQName());
		}
		if (qNameList instanceof ExtendedAttribute[]) {
			ExtendedAttribute[] eaList = (ExtendedAttribute[]) qNameList;
			for (int i = 0; i < eaList.length; i++)
				System.out.println("ExtendedAttribute QName = "
						+ eaList[i].getQName());
		}
	}

	/**
	 * Key names shared by the compose and bldSchemaErr methods below.
	 */
	public static final String ERROR_CODE_PREFIX = "WSDL-";

	public static final String ERROR_URL_KEY = "url";

	public static final String ERROR_PATH_KEY = "pathName";

	public static final String ERROR_CODE_KEY = "errorCode";

	public static final String ERROR_MSG_KEY = "errorMessage";

	/**
	 * Builds a four-entry IData record under url, pathName, errorCode and errorMessage. The cursor
	 * is destroyed once the entries are written.
	 */
	public static IData composeError(String path, String code, String msg,String wsdURL)
	{
		// Create a container for the errors
		IData errorData = IDataFactory.create();
		// Create a cursor to build errors
		IDataCursor errorsCursor = errorData.getCursor();
		//build the error
		IDataUtil.put(errorsCursor, ERROR_URL_KEY,wsdURL);
		IDataUtil.put(errorsCursor, ERROR_PATH_KEY, path);
		IDataUtil.put(errorsCursor, ERROR_CODE_KEY, code);
		IDataUtil.put(errorsCursor, ERROR_MSG_KEY, msg);
		errorsCursor.destroy();
		return (errorData);
	}

	/**
	 * Looks up code in FlowBuilderMessageBundle in the current session's locale, passing sub to
	 * the LocalizedMessage. A current session must exist, because its locale is read without a
	 * check.
	 */
	public static IData composeError(Builder build, String code, String sub) {
		LocalizedMessage lm = new LocalizedMessage(FlowBuilderMessageBundle.class, code, null, sub);

		Session session = InvokeState.getCurrentSession();
		Locale locale = session.getLocale();
		String msg = lm.getLocalizedMessage(locale);
		return composeErrorMessage(build, code, msg);
	}

	/**
	 * Prefixes the code with the bundle's product component and a hyphen, and takes the path and
	 * URL from the builder.
	 */
	public static IData composeErrorMessage(Builder build, String code, String errorMessage) {
		code = new FlowBuilderMessageBundle().getProdComponent() + "-" + code;
		return (composeError(build.getErrorPath(), code, errorMessage, build.getURL()));
	}

	/**
	 * Same layout as composeError except that the code is stored under warningCode; the text still
	 * goes under errorMessage.
	 */
	public static IData composeWarning(String path, String code, String msg,String wsdURL)
	{
		// Create a container for the warnings
		IData errorData = IDataFactory.create();
		// Create a cursor to build warnings
		IDataCursor errorsCursor = errorData.getCursor();
		//build the warning
		IDataUtil.put(errorsCursor, ERROR_URL_KEY,wsdURL);
		IDataUtil.put(errorsCursor, ERROR_PATH_KEY, path);
		IDataUtil.put(errorsCursor, "warningCode", code);
		IDataUtil.put(errorsCursor, ERROR_MSG_KEY, msg);
		errorsCursor.destroy();
		return (errorData);
	}

	/**
	 * Same steps as composeError, but the record is built by composeWarning.
	 */
	public static IData composeWarning(Builder build, String code, String sub) {
		LocalizedMessage lm = new LocalizedMessage(FlowBuilderMessageBundle.class, code, null, sub);

		Session session = InvokeState.getCurrentSession();
		Locale locale = session.getLocale();
		String msg = lm.getLocalizedMessage(locale);
		code = new FlowBuilderMessageBundle().getProdComponent() + "-" + code;
		return (composeWarning(build.getErrorPath(), code, msg, build.getURL()));
	}

	/**
	 * Formats one record as text: the count on its own line, then tab-indented pathName,
	 * errorCode, errorMessage and identifier lines. A record with warningCode and no errorCode is
	 * read through warningCode and warningMessage, while the printed labels stay the same. For
	 * example, a count of 2 puts 2 on the first line.
	 */
	public static String bldSchemaErr(Values errVal, int errCount) {
		String code = ERROR_CODE_KEY;
		String msg = ERROR_MSG_KEY;
		if(errVal.containsKey("warningCode") && !errVal.containsKey(ERROR_CODE_KEY)) {
			code = "warningCode";
			msg = "warningMessage";
		}
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(errCount + "\n");
		strBuff.append("\t" + ERROR_PATH_KEY + ": ");
		strBuff.append(errVal.getString(ERROR_PATH_KEY));
		strBuff.append("\n\n");
		strBuff.append("\t" + ERROR_CODE_KEY + ": ");
		strBuff.append(errVal.getString(code));
		strBuff.append("\n\n");
		strBuff.append("\t" + ERROR_MSG_KEY + ": ");
		strBuff.append(errVal.getString(msg));
		strBuff.append("\n\n");
		strBuff.append("\tidentifier: ");
		strBuff.append(errVal.getString("identifier"));
		return (strBuff.toString());
	}

	/**
	 * Passes each non-null record to NSFacade.updateNSNode with true; a null record is skipped.
	 */
	public static void nsPersist(NSRecord inputRec, NSRecord outputRec) throws Exception {
		if(inputRec != null) {
			NSFacade.updateNSNode(inputRec, true);
		}
		if(outputRec != null) {
			NSFacade.updateNSNode(outputRec, true);
		}
	}

	/**
	 * Compares name's node name with the input and output document names built from the model's
	 * first service local name and its operation name. For example, service StockQuote and
	 * operation getQuote match StockQuote_PortType_getQuote_Output. The model's services array
	 * must have a first slot.
	 */
	public static boolean isWebServiceProviderIS(FlowModel fm, NSName name) {
		Service[] services = fm.getServices();
		if(services[0] == null)
			return(false);

		String serviceName = null;
		serviceName = services[0].getQName().getLocalName().toString();
		if(serviceName == null)
			serviceName = "";
		Operation operation = fm.getOperation();
		if(operation == null)
			return(false);
		String operationName = operation.getName();
		if(operationName == null)
			operationName = "";
		// Matches the provider document naming convention <service>_PortType_<operation>_Input/_Output
		String inputDoc = serviceName
				+ "_PortType_"
				+ operationName + "_Input";
		if(inputDoc.equals(name.getNodeName().toString()))
			return(true);
		else {
			String outputDoc = serviceName
					+ "_PortType_"
					+ operationName + "_Output";
			if(outputDoc.equals(name.getNodeName().toString()))
				return(true);
		}
		return(false);
	}
	/**
	 * Uses the style of the model's first binding to decide whether the input record counts as
	 * empty. For document style, including a missing style, it is empty only with exactly one
	 * field that is itself a record with no fields. For rpc or unknown style, any record with
	 * fields is non-empty. A non-record field, or a binding with no SOAP binding element, counts
	 * as empty.
	 */
	public static boolean isSignatureEmpty(FlowModel fm, NSField recIn) {
		String bindingLabel = null;
		Binding[] bindings = fm.getBindings();
		if(bindings[0] == null)
			return(true);
		ExtendedElement ee1 = bindings[0].getExtendedElement(WSDLKeys.SOAP_BINDING_1_1);
		if (ee1 == null) {
			ee1 = bindings[0].getExtendedElement(WSDLKeys.SOAP_BINDING_1_2);
			if (ee1 == null)
				return(true);
		}
		ExtendedAttribute styleEa = ee1.getExtAttr(NULL_BIND_STYLE);
		bindingLabel = getSOAPStyleValue(styleEa);
		if (bindingLabel != null && bindingLabel.equals("SOAP_MSG")) {
			if(recIn instanceof NSRecord) {
				if(((NSRecord)recIn).getFieldCount() == 1) {
					recIn = ((NSRecord)recIn).getField(0);
					if(recIn instanceof NSRecord && (((NSRecord)recIn).getFieldCount() == 0))
						return(true);
					else return(false);
				}
				else return(false);
			}
		}
		else {
			if(recIn instanceof NSRecord)
				if((((NSRecord)recIn).getFieldCount()) > 0)
					return(false);
		}
		return(true);
	}
	/**
	 * Same mapping as the two-argument overload, but an unrecognised style returns UNKNOWN without
	 * registering an error.
	 */
	public static String getSOAPStyleValue(ExtendedAttribute styleEa) {
		String bindingLabel = null;
		if (styleEa != null && styleEa.getValue() != null) {
			if (styleEa.getValue().equals("rpc"))
				bindingLabel = "SOAP_RPC";
			else if (styleEa.getValue().equals("document"))
				bindingLabel = "SOAP_MSG";
			else {
				bindingLabel = "UNKNOWN";
			}
		} else {
			bindingLabel = "SOAP_MSG";
		}
		return (bindingLabel);
	}

	/**
	 * Copies each of the model's services, with their ports and bindings, into a new
	 * WSDLDocTypeModel. The services array must be non-null.
	 */
	public static WSDLDocTypeModel convertFlowModelToWSDLDocTypeModel(
			FlowModel flowModel) {
		WSDLDocTypeModel wsdRecordModel = new WSDLDocTypeModel();
		Service[] fmServices = flowModel.getServices();
		for (Service fmService : fmServices) {
			wsdRecordModel.addService(WSDLDocTypeModel.Service.create(fmService.getQName(),
					convertToPorts(fmService.getPorts(),
							fmService.getQName()
					)
			));
		}
		return wsdRecordModel;
	}

	/**
	 * Keeps only ports whose declared service name equals the service's local name. Each kept port
	 * must carry a soap:address element, or soap12:address if that is absent, and the address
	 * location attribute becomes the port's location.
	 */
	private static WSDLDocTypeModel.Port[] convertToPorts(Port[] fmPorts, QName serviceQName) {
		List<WSDLDocTypeModel.Port> ports = new ArrayList<>();
		for (Port fmPort : fmPorts) {
			if(fmPort.getServiceName().equals(serviceQName.getLocalName().toString())) {
				QName qName = QName.create("http://schemas.xmlsoap.org/wsdl/soap/", "address");
				ExtendedElement ee = fmPort.getExtendedElement(qName);
				if (ee == null) {
					qName = QName.create("http://schemas.xmlsoap.org/wsdl/soap12/", "address");
					ee = fmPort.getExtendedElement(qName);
				}
				QName httpLoc = QName.create(null, "location");
				ExtendedAttribute ea = ee.getExtAttr(httpLoc);
				String locStr = ea.getValue();
				ports.add(new WSDLDocTypeModel.Port(fmPort.getName(), locStr, convertToBinding(fmPort.getBinding())));
			}
		}
		return ports.toArray(new WSDLDocTypeModel.Port[ports.size()]);
	}

	/**
	 * Converts every operation info of the binding, not just the model's operation, paired with
	 * the binding and port-type QNames.
	 */
	private static WSDLDocTypeModel.Binding convertToBinding(Binding fmBinding) {
		return WSDLDocTypeModel.Binding.create(fmBinding.getQName(),
				fmBinding.getPortType().getQName(), convertToOperations(fmBinding.getOperationInfos(), fmBinding.getPortType()
		));
	}

	/**
	 * Produces one entry per operation info, in the same order. Body and fault record names come
	 * from the first port-type operation with that name, left unset when none exists. Headers go
	 * to the input or output part according to isInputSignature.
	 */
	private static WSDLDocTypeModel.Operation[] convertToOperations(OperationBindingInfo[] fmOperationInfos,
																   Folder folder) {
		WSDLDocTypeModel.Operation[] operationArr = new WSDLDocTypeModel.Operation[fmOperationInfos.length];
		for (int i = 0; i < fmOperationInfos.length; i++) {
			OperationBindingInfo fmOperationInfo = fmOperationInfos[i];
			String name = fmOperationInfo.getName();
			Operation[] operations = folder.getOperations(name);
			WSDLDocTypeModel.SignaturePart inputSignaturePart = new WSDLDocTypeModel.SignaturePart();
			WSDLDocTypeModel.SignaturePart outputSignaturePart = new WSDLDocTypeModel.SignaturePart();
			if (operations != null && operations.length != 0) {
				Signature input = operations[0].getInput();
				if (input != null) {
					inputSignaturePart.setBody(input.getRecordName());
				}
				Signature output = operations[0].getOutput();
				if (output != null) {
					outputSignaturePart.setBody(output.getRecordName());
				}
				Signature[] faults = operations[0].getFault();
				if (faults != null) {
					for (Signature fault : faults) {
						outputSignaturePart.addFault(fault.getRecordName());
					}
				}
			}
			if (fmOperationInfo.getHeader() != null) {
				Signature[] fmHeaders = fmOperationInfo.getHeader();
				for (int j = 0; j < fmHeaders.length; j++) {
					if (fmHeaders[j].isInputSignature()) {
						inputSignaturePart.addHeader(fmHeaders[j].getRecordName());
					} else {
						outputSignaturePart.addHeader(fmHeaders[j].getRecordName());
					}
				}
			}
			operationArr[i] = new WSDLDocTypeModel.Operation(name,
					getSoapAction(fmOperationInfo),
					inputSignaturePart,
					outputSignaturePart
			);
		}
		return operationArr;
	}

}
